/*
 * Carries the chest lottery state returned as a BaseResponse, keeping the jackpot in kopecks and
 * deriving it in rubles.
 */
package com.ixritec.common.network.models.chest

import com.ixritec.common.network.models.base.BaseResponse

/**
 * jackpotPaymentValue uses integer division, so kopecks are dropped: 12345 becomes 123.
 */
data class ChestInfoDto(
        var expense: Long,
        var jackpotWinRate: Double,
        /** Сумма jackpot'а в копейках */
        var jackpotPayment: Long,
        var nextFreeLotteryAttempt: Long,
        var canAttempt: Boolean = false
) : BaseResponse() {
    /** Сумма джекпота в рублях */
    val jackpotPaymentValue
        get() = jackpotPayment / 100
}
