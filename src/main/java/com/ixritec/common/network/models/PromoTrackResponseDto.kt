package com.ixritec.common.network.models

import com.ixritec.common.network.models.base.BaseResponse

/** payment credited for the completed promo offer and the new balance, both in hundredths. */
data class PromoTrackResponseDto(
    var payment: Long? = null,
    var balance: Long? = null,
) : BaseResponse()
