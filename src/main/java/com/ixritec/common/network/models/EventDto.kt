package com.ixritec.common.network.models

/**
 * One history entry. count is how many times the same message came in a row (shown from 2);
 * createTime is the time of the latest one, in epoch millis.
 */
data class EventDto(
    var id: Long = 0,
    var message: String? = null,
    var createTime: Long = 0,
    var count: Int = 1,
)
