/*
 * Lists the withdrawal states and maps four of them, the invalid account, unavailable, failed and
 * banned states, to user-facing error text built from string resources. Every other state yields
 * null.
 */
package com.ixritec.common.network.models.withdrawal

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.util.asFormattedString
import com.ixritec.common.util.asString
import com.ixritec.common.util.fullCurrencyStr

enum class WithdrawalStateDto {
    READY, NEW, PROCESSING,
    MANUAL, PENDING, INVALID_ACCOUNT,
    UNAVAILABLE, COMPLETED, FAILED,
    PROCESSED, BANNED, NOT_READY;

    val errorString: String?
        get() {
            return when (this) {
                INVALID_ACCOUNT -> Bindings.BString.eventInvalidAccountString()
                // The not-enough-money text has the result of fullCurrencyStr inserted into its
                // format string.
                UNAVAILABLE -> asFormattedString(R.string.event_not_enough_money, fullCurrencyStr())
                FAILED -> asString(R.string.other_payout_error)
                // The banned message embeds the support email resource so the user knows where to
                // write.
                BANNED -> asFormattedString(R.string.event_banned, asString(R.string.support_email))
                else -> null
            }
        }
}
