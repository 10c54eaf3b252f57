/*
 * A process-wide object holding app flags: mutable ones set at runtime and fixed ones computed
 * once when the object is first used. streamInit picks the stream type, and the twitchStream and
 * youtubeStream accessors cast that choice. withdrawalInit derives hasMultiserver,
 * hasCodesWithdrawal and requireAccount from the profile's pay systems. Until withdrawalInit runs,
 * the defaults shown are in effect.
 */
package com.ixritec.common.config

import com.ixritec.common.BuildConfig
import com.ixritec.common.util.isApex
import com.ixritec.common.util.isCaliber
import com.ixritec.common.util.isCrossout
import com.ixritec.common.util.isDestiny2
import com.ixritec.common.util.isFreeFire
import com.ixritec.common.util.isGld
import com.ixritec.common.util.isGooglePlayCards
import com.ixritec.common.util.isLineage
import com.ixritec.common.util.isMinecraft
import com.ixritec.common.util.isPubcodes2
import com.ixritec.common.util.isRoblox
import com.ixritec.common.util.isTf2
import com.ixritec.common.util.models.CashbackConfig
import com.ixritec.common.util.models.TwitchConfig
import com.ixritec.common.util.models.UserProfile

object AppConfig {
    var supportCashback: Boolean = false
    var cashbackConfig: CashbackConfig? = null
    var hasCodesWithdrawal: Boolean = false
    var offerwallTipVideoId: String? = null
    var streamType: StreamType? = null
    var hasMultiserver: Boolean = true
    var requireAccount: Boolean = true

    /**
     * Throws when streamType is null or holds a YoutubeStream, so read it only after streamInit
     * has chosen Twitch.
     */
    val twitchStream: TwitchStream get() = streamType!! as TwitchStream
    val youtubeStream: YoutubeStream get() = streamType!! as YoutubeStream

    fun streamInit(twitchConfig: TwitchConfig?) {
        // Twitch takes priority over YouTube; clientId and request are forced non-null, so
        // isNotEmpty must guarantee both.
        streamType = if (twitchConfig != null && twitchConfig.isNotEmpty()) {
            TwitchStream(twitchClientId = twitchConfig.clientId!!,
                request = twitchConfig.request!!)
        } else if (BuildConfig.showYoutubeLiveVideo) {
            YoutubeStream(if (isDebug) "" else "", "")
        } else {
            null
        }
    }

    fun withdrawalInit(profile: UserProfile) {
        val paySystems = profile.paySystemList ?: emptyList()
        // A null list counts as empty: two pay systems give true, while one or none give false.
        hasMultiserver = paySystems.size > 1

        hasCodesWithdrawal = paySystems.any { it.discrete }
        // Only a selected pay system (psId != -1) decides whether an account is required
        if (profile.psId != -1L) {
            // A psId matching no pay system, or a null gameNameRequired, yields false; with psId
            // -1 the earlier value stays.
            requireAccount = paySystems.firstOrNull { it.id == profile.psId }
                ?.gameNameRequired ?: false
        }
    }

    fun getApplicationId(): String = "com.ixritec.android.wt"
    fun getGoogleApiClientId(): String = "YOUR_GOOGLE_API_CLIENT_ID"

    fun getGooglePlayUri(): String {
        return "market://details?id=${getApplicationId()}"
    }

    fun getGooglePlayUrl(): String {
        return "https://play.google.com/store/apps/details?id=${getApplicationId()}"
    }

    val hasFacebookLogin: Boolean = false
    val isDebug: Boolean = false
    val isWhiteApp = isLineage() || isGooglePlayCards()
    val hasAdButton = isGld()
    /**
     * Onboarding is on only when none of the listed flavor checks match.
     */
    val hasOnboarding = !isGooglePlayCards() && !isCaliber() && !isLineage() &&
            !isCrossout() && !isApex() && !isTf2() &&
            !isMinecraft() && !isDestiny2() && !isRoblox() &&
            !isFreeFire() && !isPubcodes2()
    val shineEnabled = !isTf2() && !isRoblox()
}
