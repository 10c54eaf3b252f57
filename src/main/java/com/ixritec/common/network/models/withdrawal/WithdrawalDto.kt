/*
 * Holds one withdrawal record and gives it value equality. A null id, account, paySystem, giftCode
 * or paymentInCurrency makes a record unequal to every other instance. notReadyReason takes no
 * part in the comparison.
 */
package com.ixritec.common.network.models.withdrawal

import androidx.core.util.ObjectsCompat
import com.ixritec.common.network.models.profile.GiftCodeDto
import com.ixritec.common.network.models.profile.GiftCodeStatusDto
import com.ixritec.common.network.models.profile.PaySystemDto

class WithdrawalDto {
    var id: Long? = null
    var account: String? = null
    var paySystem: PaySystemDto? = null
    var giftCode: GiftCodeDto? = null
    var paymentInCurrency: Int? = null
    var processedTime: Long = 0
    var state: WithdrawalStateDto? = null
    val notReadyReason: NotReadyReasonDto? = null

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other == null || javaClass != other.javaClass) {
            false
        } else {
            other as WithdrawalDto
            if (processedTime != other.processedTime) {
                return false
            }

            // Null ids never match, so two records without an id are equal only when they are the
            // same instance.
            if (id == null || id != other.id) {
                return false
            }

            if (account == null || account != other.account) {
                return false
            }

            if (paySystem == null || paySystem != other.paySystem) {
                return false
            }

            // A differing gift code is tolerated only when this record's code has state EMPTY and
            // the other record has none. For example, EMPTY against null passes, but null against
            // EMPTY returns false.
            if (giftCode == null || giftCode != other.giftCode) {
                if (giftCode == null) {
                    return false
                }
                if (giftCode!!.state != GiftCodeStatusDto.EMPTY || other.giftCode != null) {
                    return false
                }
            }
            // The payment amount must be non-null and identical; the comparison then ends on
            // state, which may be null on both sides.
            if (paymentInCurrency == null || paymentInCurrency != other.paymentInCurrency) {
                return false
            }
            state == other.state
        }
    }

    override fun hashCode(): Int {
        // giftCode is left out: equals counts an EMPTY code and no code as the same.
        return ObjectsCompat.hash(id,
                account,
                paymentInCurrency,
                processedTime,
                state)
    }

}
