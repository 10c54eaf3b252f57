/*
 * Bundles a chest attempt's prize, refreshed lottery info and user balance; each part may be null.
 */
package com.ixritec.common.network.models.chest

import com.ixritec.common.network.models.base.BaseResponse

data class ChestResultDto(
        var prizeData: ChestPrizeDto? = null,
        var lotteryInfoData: ChestInfoDto? = null,
        var userBalance: Long? = null
) : BaseResponse()
