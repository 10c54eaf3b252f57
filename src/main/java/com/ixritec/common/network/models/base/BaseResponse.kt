package com.ixritec.common.network.models.base

/**
 * Common part of every response. An error body (HTTP 4xx) carries only [exception], whose type
 * names the error, e.g. NOT_ENOUGH_MONEY or CASHBACK_IS_NOT_STARTED_EXCEPTION.
 */
open class BaseResponse {
    var exception: ExceptionDto? = null

    data class ExceptionDto(
        var type: String? = null,
        var message: String? = null,
    )
}
