package com.ixritec.common.util.models

/**
 * Referral terms, as BonusCodeFragment.create takes them: the inviter's percent of the invited
 * user's earnings and the invite bonus in hundredths.
 */
data class BonusConfig(
    var referrerCompletionPercent: Long = 0,
    var referralInviteBonus: Long = 0,
)
