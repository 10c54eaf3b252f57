package com.ixritec.common.network.models.profile

/** The account's "events" are the same history entries that inl-wt/events pages through. */
typealias EventDto = com.ixritec.common.network.models.EventDto
