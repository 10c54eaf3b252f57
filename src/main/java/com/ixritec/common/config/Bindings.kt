/*
 * Builds localized UI text by filling string resources with currency, app, game and profile
 * values. Several BString functions choose between resource variants using
 * AppConfig.hasMultiserver or AppConfig.requireAccount, so those flags should already reflect the
 * profile. Amount arguments are often split in two: an opening "**" or <b> marker goes before the
 * number and the closing marker after the currency text. Functions taking a nullable UserProfile
 * still force it non-null.
 */
package com.ixritec.common.config

import com.ixritec.common.R
import com.ixritec.common.network.models.withdrawal.NotReadyReasonDto
import com.ixritec.common.network.models.withdrawal.WithdrawalDto
import com.ixritec.common.util.appName
import com.ixritec.common.util.asFormattedString
import com.ixritec.common.util.asString
import com.ixritec.common.util.fullCurrencyStr
import com.ixritec.common.util.fullCurrencyTextStr
import com.ixritec.common.util.gameName
import com.ixritec.common.util.getButtonCurrencyTextStr
import com.ixritec.common.util.menuCurrencyTextStr
import com.ixritec.common.util.models.UserProfile
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.shortCurrencyStr
import com.ixritec.common.util.supportEmail
import com.ixritec.common.util.to
import com.ixritec.common.util.userNameType

object Bindings {

    object BString {
        /**
         * toUpperCase here follows the device's default locale.
         */
        fun offersButtonTextString(): String =
            asFormattedString(R.string.offers_button_text, getButtonCurrencyTextStr())
                .toUpperCase()

        fun bonusCodeEnterLabelCommonString(): String =
            asFormattedString(R.string.bonus_code_enter_label_common, fullCurrencyTextStr())

        /**
         * With value 500, the arguments become "**500" and the short currency followed by "**".
         */
        fun openChestAndGetMoneyString(jackpotPaymentValue: Long) =
                asFormattedString(R.string.open_chest_and_get_money, "**" + jackpotPaymentValue,
                        shortCurrencyStr() + "**")

        /**
         * A prize name selects a string and drawable pair; the string is formatted with the
         * payment and its full currency text. SMALL, MEDIUM and BIG prizes share the same text.
         */
        fun prizeTypeString(lotteryPrizeName: String, payment: Int) =
                hashMapOf("NO_PRIZE" to (R.string.dont_be_sad to R.drawable.chest_empty),
                        "SMALL_PRIZE" to (R.string.congratulations to R.drawable.chest_some_money),
                        "MEDIUM_PRIZE" to (R.string.congratulations to R.drawable.chest_some_money),
                        "BIG_PRIZE" to (R.string.congratulations to R.drawable.chest_some_money),
                        "JACKPOT" to (R.string.congratulations to R.drawable.chest_jack_pot)
                )[lotteryPrizeName].let {
                    // A prize name absent from the map makes the lookup null, and the !! throws.
                    asFormattedString(it!!.first, payment,
                            fullCurrencyStr(payment, false))
                }

        fun accountInfoEmailHintString(): String =
            asFormattedString(R.string.account_info_email_hint, userNameType())

        fun didntGetCoinsTextString(): String =
            asFormattedString(R.string.didnt_get_coins_text, appName(), menuCurrencyTextStr())

        fun infoTextWithdraw(minSumArgs: String) =
                asFormattedString(R.string.info_text_withdraw, "**" + minSumArgs,
                        fullCurrencyStr() + "**")

        /**
         * A null profile throws despite the nullable parameter type.
         */
        fun referralTextString(userProfile: UserProfile?) =
                asFormattedString(R.string.referral_text, menuCurrencyTextStr(), userProfile!!.gainedRefStr)

        fun withdrawnTextString(userProfile: UserProfile?) =
                asFormattedString(R.string.withdrawn_text, userProfile!!.gainedStr)

        fun noBalanceForOpenString() = asFormattedString(R.string.no_balance_for_open, fullCurrencyStr())

        /**
         * The bonus is divided by 100 with integer division, so 250 becomes 2 before formatting.
         */
        fun shareTextString(refCode: String, referralInviteBonus: Long) =
                asFormattedString(R.string.share_text, refCode,
                        fullCurrencyStr((referralInviteBonus / 100).toInt(), true),
                        AppConfig.getGooglePlayUrl())

        fun menuInviteLabelString(): String =
            asFormattedString(R.string.menu_invite_label, menuCurrencyTextStr())

        /**
         * With no else branch, every NotReadyReasonDto value needs a case. All three ban reasons
         * share the event_banned text with the support email.
         */
        fun NotReadyReasonDto.getWithdrawErrorMessageString() = when (this) {
            NotReadyReasonDto.IP_BANNED, NotReadyReasonDto.ACCOUNT_BANNED ->
                asFormattedString(R.string.event_banned, supportEmail())
            NotReadyReasonDto.GAME_NAME_BANNED -> asFormattedString(R.string.event_banned, supportEmail())
            NotReadyReasonDto.FRAUD_ALERT ->
                asFormattedString(R.string.event_emulator_detected, supportEmail())
            NotReadyReasonDto.INVALID_PAYSYSTEM ->
                asString(R.string.game_uid_not_defined_exception)
            NotReadyReasonDto.WITHDRAWAL_LIMIT_EXCEPTION ->
                asString(R.string.withdrawal_limit_exception)
            // The same resource is formatted with arguments in eventGameUidNotDefinedString, but
            // here it is read unformatted.
            NotReadyReasonDto.GAME_UID_NOT_DEFINED ->
                asString(R.string.event_game_uid_not_defined)
        }

        /**
         * minSumStr is parsed as a Double and truncated, so "150.75" gives 150; a null or
         * non-numeric value throws.
         */
        fun withdrawEventsEmptyString(userProfile: UserProfile?) =
            asFormattedString(R.string.withdraw_events_empty, "**" +
                    (userProfile!!.minSumStr!!.toDouble().toInt()), shortCurrencyStr() + "**")

        fun eventGameUidNotDefinedString() = asFormattedString(R.string.event_game_uid_not_defined,
            menuCurrencyTextStr(), userNameType(), gameName())

        /**
         * The account shown falls back from the argument, to the saved game name preference, to
         * the generic user name type.
         */
        fun eventInvalidAccountString(account: String? = null) = asFormattedString(
            if (AppConfig.hasMultiserver) R.string.event_invalid_acount_multiserver else R.string.event_invalid_acount,
            fullCurrencyTextStr(), account ?: UserPreferences.gameName.getString() ?: userNameType(), gameName())

        fun webViewRedeemCodeTipString(code: String) = asFormattedString(R.string.web_view_redeem_code_tip, code)
        fun webViewPlayerIdTipString(playerId: String) = asFormattedString(R.string.web_view_player_id_tip, playerId)
        /**
         * The onboarding rewards use fixed amounts (3000, 7000, 12500, 25000) rather than profile
         * data.
         */
        fun onbMagicTaskRewardString()  =
                asFormattedString(R.string.onb_magic_task_reward, shortCurrencyStr(3000, false))
        fun onbRoyalTaskRewardString()  =
                asFormattedString(R.string.onb_royal_task_reward, shortCurrencyStr(7000, false))
        fun onbPlatinumTaskRewardString()  =
                asFormattedString(R.string.onb_platinum_task_reward, shortCurrencyStr(12500, false))
        fun onbDiamondTaskRewardString()  =
                asFormattedString(R.string.onb_diamond_task_reward, shortCurrencyStr(25000, false))

        fun saveUserDataString() = if (AppConfig.hasMultiserver) {
            asFormattedString(R.string.save_email_server, userNameType())
        } else {
            asFormattedString(R.string.save_email, userNameType())
        }

        fun userDataEditingString(userInput: String?) = if (AppConfig.hasMultiserver) {
            asFormattedString(R.string.email_editing_message_multiserver, userInput, fullCurrencyTextStr())
        } else {
            asFormattedString(R.string.email_editing_message, userInput, fullCurrencyTextStr())
        }

        fun refcodeTipString() = asFormattedString(R.string.refcode_tip, fullCurrencyTextStr())

        /**
         * Returns null when both paymentInCurrency and the pay system's minimum sum are absent, or
         * when the pay system title is null. paymentInCurrency wins when both are present. For a
         * payment of 50 with title T, the arguments are "<b>50", the currency text followed by
         * "</b>", "<b>T</b>" and the bolded account.
         */
        fun redeemPayoutString(
            item: WithdrawalDto
        ) = (if (AppConfig.requireAccount) R.string.redeem_payout else R.string.redeem_payout_no_account)
            .let { formatRes ->
                val acc = item.account
                (item.paymentInCurrency ?: item.paySystem?.minPaymentSumInCurrency?.toInt())
                    ?.let { paymentSum ->
                        shortCurrencyStr(paymentSum, false).let { paymentStr ->
                            item.paySystem?.title?.let { title ->
                                asFormattedString(formatRes, "<b>$paymentSum", "$paymentStr</b>",
                                    "<b>$title</b>", "<b>$acc</b>")
                            }
                        }
                    }
            }
    }

}
