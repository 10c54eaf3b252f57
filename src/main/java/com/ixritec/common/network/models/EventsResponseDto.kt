package com.ixritec.common.network.models

import com.ixritec.common.network.models.base.BaseResponse

/** One page of history, newest first. next is the "before" of the following page, null at the end. */
data class EventsResponseDto(
    var data: List<EventDto>? = null,
    var next: Long? = null,
) : BaseResponse()
