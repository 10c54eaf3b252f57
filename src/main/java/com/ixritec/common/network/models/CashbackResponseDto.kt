package com.ixritec.common.network.models

import com.ixritec.common.network.models.base.BaseResponse

/**
 * count of totalCount completed tasks; value is the cashback collected so far and valueTotal all
 * cashback taken, both in whole currency units. take works once count >= totalCount.
 */
data class CashbackResponseDto(
    var count: Int = 0,
    var totalCount: Int = 0,
    var value: Long = 0,
    var valueTotal: Long = 0,
) : BaseResponse()
