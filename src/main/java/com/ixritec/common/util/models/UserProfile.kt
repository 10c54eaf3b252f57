/*
 * Keeps an in-memory copy of the current user's account data and moves it between a server
 * UserResponseDto, a SharedPreferences editor, and values read back through UserPreferences.
 * updateFromResponse merges a response into the existing object. saveToSettings stages the fields
 * into an editor the caller supplies. loadFromSettings builds a fresh object from stored values,
 * and hasInSettings checks that the stored keys it lists are all present, so callers can test it
 * before loading.
 */
package com.ixritec.common.util.models

import android.content.SharedPreferences
import com.ixritec.common.network.models.profile.EventDto
import com.ixritec.common.network.models.profile.PaySystemDto
import com.ixritec.common.network.models.profile.UserResponseDto
import com.ixritec.common.network.models.withdrawal.WithdrawalDto
import com.ixritec.common.util.preferences.UserPreferences

class UserProfile {
    var userId: String? = null
    var refCode: String? = null
    var userName: String? = null
    var gameName: String? = null
    var gameUid: String? = null
    var iconUrl: String? = null
    var balance: Long? = null
    var balanceStr: String? = null
    var gainedStr: String? = null
    var gainedRefStr: String? = null
    var minSumStr: String? = null
    /**
     * -1 means no payment system is chosen; updateFromResponse may replace it with the first
     * system from the response.
     */
    var psId: Long = -1
    var needUpdate: Boolean = false
    var nextFreeLotteryAttempt: Long? = null
    var paySystemList: List<PaySystemDto>? = null
    private var withdrawalList: List<WithdrawalDto>? = null
    var eventList: List<EventDto>? = null
    var bonusConfig: BonusConfig? = null
    var hasOffers: Boolean = false


    // возвращает true, если в response все данные о пользователе (иначе перезапрос юзера)
    fun updateFromResponse(response: UserResponseDto): Boolean {
        if (response.gainedRef != null) {
            gainedRefStr = response.gainedRef
        }
        if (response.gainedMoney != null) {
            gainedStr = response.gainedMoney
        }
        userId = response.user!!.id.toString()
        refCode = response.user!!.userId
        balanceStr = response.user!!.balanceAsString
        balance = response.user!!.balance
        gameName = response.user!!.gameName
        gameUid = response.user!!.gameUid
        // A missing pay system id becomes -1 here and may be replaced further down from the ps
        // list.
        psId = (response.user!!.paySystemId ?: -1).toLong()
        nextFreeLotteryAttempt = response.nextFreeLotteryAttempt
        if (response.minimalSum != null) {
            minSumStr = response.minimalSum.toString()
        }
        if (response.withdrawals != null) {
            withdrawalList = response.withdrawals
        }
        if (response.events != null) {
            eventList = response.events
        }
        if (response.ps != null) {
            // This return comes after the fields above are updated but before userName, iconUrl
            // and bonusConfig are applied.
            if (response.ps!!.isEmpty()) {
                return false // перезапрашиваем юзера специально, ибо иначе не получим данные платежных систем
            }
            paySystemList = response.ps
            // Example: user.paySystemId is null and ps holds systems with ids 7 and 9, so psId
            // becomes 7.
            if (response.user!!.paySystemId == null) {
                psId = paySystemList!![0].id
            }
        }
        if (response.userName != null) {
            userName = response.userName
        }
        if (response.iconUrl != null) {
            iconUrl = response.iconUrl
        }
        if (response.bonusConfig != null) {
            bonusConfig = response.bonusConfig
        }
        return true
    }

    /**
     * Only stages values in the editor; the caller must apply or commit it. editor and balance
     * must be non-null or !! throws. The lists, bonusConfig and hasOffers are not written, so
     * loadFromSettings returns them at their defaults.
     */
    fun saveToSettings(editor: SharedPreferences.Editor?) {
        UserPreferences.userId.putString(editor!!, userId)
        UserPreferences.userRefCode.putString(editor, refCode)
        UserPreferences.gameName.putString(editor, gameName)
        UserPreferences.gameUid.putString(editor, gameUid)
        UserPreferences.minSum.putString(editor, minSumStr)
        UserPreferences.psId.putLong(editor, psId)
        UserPreferences.balanceStr.putString(editor, balanceStr)
        UserPreferences.balance.putLong(editor, balance!!)
        UserPreferences.gained.putString(editor, gainedStr)
        UserPreferences.gainedRef.putString(editor, gainedRefStr)
        UserPreferences.userName.putString(editor, userName)
        UserPreferences.iconUrl.putString(editor, iconUrl)
        // When the value is null, nothing is staged for this key.
        nextFreeLotteryAttempt?.let {
            UserPreferences.millisToNextChest.putLong(editor, it)
        }
    }

    companion object {
        /**
         * Reads only the stored scalar fields; the lists, bonusConfig, needUpdate and hasOffers
         * keep their defaults.
         */
        fun loadFromSettings(): UserProfile {
            val user = UserProfile()
            user.userId = UserPreferences.userId.getString()
            user.refCode = UserPreferences.userRefCode.getString()
            user.gameName = UserPreferences.gameName.getString()
            user.gameUid = UserPreferences.gameUid.getString()
            user.userName = UserPreferences.userName.getString()
            user.iconUrl = UserPreferences.iconUrl.getString()
            user.balanceStr = UserPreferences.balanceStr.getString()
            user.balance = UserPreferences.balance.getLong()
            user.gainedStr = UserPreferences.gained.getString()
            user.gainedRefStr = UserPreferences.gainedRef.getString()
            user.minSumStr = UserPreferences.minSum.getString()
            user.nextFreeLotteryAttempt = UserPreferences.millisToNextChest.getLong()
            // psId мог быть сохранен как Int или как Long:
            // сначала читаем под Int, не получится - под Long
            try {
                // If the read gives null, psId becomes 0L rather than the field's -1 default.
                user.psId = UserPreferences.psId.getInt()?.toLong() ?: 0L
            } catch (e: Exception) {
                user.psId = UserPreferences.psId.getLong() ?: 0L
            }
            return user
        }

        /**
         * userName, gameName, gameUid and iconUrl are not checked, so a true result does not mean
         * they are stored.
         */
        fun hasInSettings(): Boolean {
            return UserPreferences.userId.exists()
                    && UserPreferences.userRefCode.exists()
                    && UserPreferences.balanceStr.exists()
                    && UserPreferences.balance.exists()
                    && UserPreferences.gained.exists()
                    && UserPreferences.gainedRef.exists()
                    && UserPreferences.minSum.exists()
                    && UserPreferences.millisToNextChest.exists()
                    && UserPreferences.psId.exists()
        }
    }
}
