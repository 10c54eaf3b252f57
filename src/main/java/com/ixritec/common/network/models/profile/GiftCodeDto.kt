package com.ixritec.common.network.models.profile

/** code is sent once the code is taken; expireTime in epoch millis. */
data class GiftCodeDto(
    var state: GiftCodeStatusDto? = null,
    var code: String? = null,
    var expireTime: Long? = null,
)
