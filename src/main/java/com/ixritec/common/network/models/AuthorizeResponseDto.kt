/*
 * Body of both auth calls: session id, state and its validity values.
 */
package com.ixritec.common.network.models

import com.ixritec.common.network.models.base.BaseResponse

data class AuthorizeResponseDto(
    var sessionId: String,
    var state: Int,
    var validUntil: Long,
    var issuedAt: Long,
) : BaseResponse()
