package com.ixritec.common.network.models.profile

import com.ixritec.common.network.models.OfferData
import com.ixritec.common.network.models.base.BaseResponse
import com.ixritec.common.network.models.withdrawal.WithdrawalDto
import com.ixritec.common.util.models.BonusConfig
import com.ixritec.common.util.models.CashbackConfig
import com.ixritec.common.util.models.TwitchConfig

/**
 * The account (and the sign-up answer). Money: balance in hundredths; minimalSum, gainedMoney
 * (withdrawn so far) and gainedRef (earned from referrals) in whole currency units.
 * nextFreeLotteryAttempt is the time in millis until the next free chest, 0 when one is free now.
 */
data class UserResponseDto(
    var user: UserDto? = null,
    var userName: String? = null,
    var iconUrl: String? = null,
    var gainedMoney: String? = null,
    var gainedRef: String? = null,
    var minimalSum: Double? = null,
    var nextFreeLotteryAttempt: Long? = null,
    var hasFreeLotteryAttempt: Boolean = false,
    var ps: List<PaySystemDto>? = null,
    var withdrawals: List<WithdrawalDto>? = null,
    var events: List<EventDto>? = null,
    var bonusConfig: BonusConfig? = null,
    var agreementAvailable: Boolean = false,
    var agreementAccepted: Boolean = false,
    /** Offerwall credentials by provider name (OfferProvider names), for OfferProviderManager. */
    var offerwalls: Map<String, Map<String, String>>? = null,
    var offerProvider: String? = null,
    var offerwallTipVideoId: String? = null,
    var twitch: TwitchConfig? = null,
    var supportCashback: Boolean = false,
    var cashbackConfig: CashbackConfig? = null,
    var offers: List<OfferData>? = null,
) : BaseResponse() {

    /** id is the numeric user id; userId is the user's referral code. */
    data class UserDto(
        var id: Long = 0,
        var userId: String? = null,
        var balance: Long? = null,
        var balanceAsString: String? = null,
        var gameName: String? = null,
        var gameUid: String? = null,
        var paySystemId: Int? = null,
    )
}
