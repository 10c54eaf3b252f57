/*
 * Routes each start of the app through a chain of screens. onCreate picks logout, onboarding,
 * sign-in or a profile load. onActivityResult continues the chain when a started screen returns,
 * and the RC_ request codes tell it which screen that was. loadProfile fetches the profile in the
 * background and passes a good answer to onProfile, which may still send the user to the agreement
 * or invite screen before it stores the profile, sets up AppConfig and the offer providers, and
 * opens the main menu.
 */
package com.ixritec.common.gui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ixritec.common.config.AppConfig
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.profile.UserResponseDto
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.models.UserProfile
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import me.gld4.offerwalls.ModuleInitObject
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.OfferProviderManager
import timber.log.Timber

/**
 * The launcher: decides the first screen. First run: onboarding; no session: sign-in; then the
 * profile, the agreement and the invite code when the profile asks for them, then the main menu.
 */
class LaunchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity skips routing, so the chain starts once per launch and not again
        // after a configuration change.
        if (savedInstanceState != null) return
        when {
            // Logout is checked before onboarding, and the stored user and session id are cleared
            // before the sign-in screen opens.
            intent.getBooleanExtra(LOGOUT_KEY, false) -> {
                Timber.i("logout")
                UserPreferences.clear()
                Preferences.activeSessionId.clear()
                startActivityForResult(AuthorizeActivity.logoutIntent, RC_AUTH)
            }
            // finish() hands the rest of the flow to onboarding.
            AppConfig.hasOnboarding && UserPreferences.isFirstRun.getBoolean() == true -> {
                startActivity(Intent(this, OnboardingActivity::class.java))
                finish()
            }
            Preferences.activeSessionId.getString().isNullOrBlank() ->
                startActivityForResult(AuthorizeActivity.getMainAuthIntent(true), RC_AUTH)
            else -> loadProfile()
        }
    }

    /**
     * Branches are checked in order. Any OK result reloads the profile, and the invite screen
     * reloads it even when cancelled. A cancelled session refresh reopens sign-in. Any other
     * cancelled result, such as leaving the agreement screen, ends the launcher.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // The invite code comes back in the refCode extra and is stored as the play referrer
            // before the reload.
            resultCode == Activity.RESULT_OK && requestCode == RC_INVITE -> {
                Preferences.playReferrer.putString(data?.getStringExtra("refCode"))
                doAsync { Network.saveAndroidTracking(Preferences.playReferrer.getString()) }
                loadProfile()
            }
            resultCode == Activity.RESULT_OK -> loadProfile()
            // firstStart is already false here, so the reload does not open the invite screen a
            // second time.
            requestCode == RC_INVITE -> loadProfile()
            // A cancelled automatic sign-in falls back to the sign-in screen with its buttons
            requestCode == RC_AUTH && data?.getBooleanExtra("auto", false) == true ->
                startActivityForResult(AuthorizeActivity.getMainAuthIntent(false), RC_AUTH)
            // RC_REFRESH is only used after a 401 from loadProfile.
            requestCode == RC_REFRESH ->
                startActivityForResult(AuthorizeActivity.getMainAuthIntent(false), RC_AUTH)
            else -> finish()
        }
    }

    private fun loadProfile() {
        // The request runs in the background, and the answer is handled on the UI thread.
        doAsync {
            val response = Network.getProfile(readNews = false, getBlacklist = null)
            val body = response?.body()
            doOnUi {
                // A 401 means the stored session was refused, so a refresh is tried. Any other
                // failure, including a null response, shows the support dialog, and its OK closes
                // the activity.
                when {
                    body != null && response.isSuccessful -> onProfile(body)
                    response?.code() == 401 ->
                        startActivityForResult(AuthorizeActivity.refreshSessionIntent, RC_REFRESH)
                    else -> {
                        Timber.e("profile not loaded: %s", response?.code())
                        IxriTecUtil.showErrorSupportDialog(this@LaunchActivity,
                            msg = IxriTecUtil.getErrorMessage(this@LaunchActivity, response), onOkClick = { finish() })
                    }
                }
            }
        }
    }

    private fun onProfile(response: UserResponseDto) {
        Preferences.agreementAvailable.putBoolean(response.agreementAvailable)
        // This check comes first and returns before anything is saved. Accepting the agreement
        // yields RESULT_OK, which reloads the profile and comes back here.
        if (response.agreementAvailable && !response.agreementAccepted) {
            startActivityForResult(Intent(this, AgreementActivity::class.java), RC_AGREEMENT)
            return
        }
        // A new user without a referrer is asked once for a friend's invite code
        if (Preferences.firstStart.getBoolean()) {
            Preferences.firstStart.putBoolean(false)
            // Only a user with no gameName and no stored referrer goes to the invite screen.
            // firstStart is cleared just before, so this happens at most once.
            if (response.user?.gameName == null && Preferences.playReferrer.getString() == null) {
                startActivityForResult(Intent(this, InviteCodeActivity::class.java), RC_INVITE)
                return
            }
        }
        val profile = UserProfile()
        profile.updateFromResponse(response)
        Preferences.edit().also { profile.saveToSettings(it) }.apply()
        UserPreferences.user.putUser(profile)
        IxriTecUtil.saveHasFreeLotteryAttempt(response.hasFreeLotteryAttempt)
        response.nextFreeLotteryAttempt?.let { Preferences.millisToNextChest.putLong(it) }

        // AppConfig has to be filled before MainActivity starts, because the main menu reads
        // streamType and supportCashback when it builds its entries.
        AppConfig.withdrawalInit(profile)
        AppConfig.streamInit(response.twitch)
        AppConfig.supportCashback = response.supportCashback
        AppConfig.cashbackConfig = response.cashbackConfig
        AppConfig.offerwallTipVideoId = response.offerwallTipVideoId

        // Each provider is registered under its title-cased name, e.g. ABC_DEF becomes Abc_def.
        // The consent lambda reads the stored GDPR flag each time it is called.
        ModuleInitObject.init({ Preferences.gdprConsent.getBoolean() },
            OfferProvider.values().associateWith { it.name.lowercase().replaceFirstChar(Char::titlecase) })
        OfferProviderManager.instance?.let {
            it.setOfferCallback(null, true)
            // A missing user id or referral code is passed as an empty string.
            it.updateCredentials(this, response.offerwalls, null, profile.userId ?: "", profile.refCode ?: "")
            it.setOfferProvider(response.offerProvider)
        }

        // -1 means no pending promo. The id is cleared only when completeTrackedPromo returns
        // non-null, so a failed call is tried again on a later profile load.
        val trackingId = UserPreferences.promoOfferTrackingId.getInt() ?: -1
        if (trackingId != -1) {
            doAsync {
                if (Network.completeTrackedPromo(trackingId) != null) {
                    UserPreferences.promoOfferTrackingId.putInt(-1)
                }
            }
        }

        // The first promo offer, if there is one, opens on top of the main menu. finish() then
        // removes the launcher from the back stack.
        startActivity(MainActivity.getMainIntent(this))
        response.offers?.firstOrNull()?.let { startActivity(PromoActivity.getPromoOfferIntent(this, it)) }
        finish()
    }

    companion object {
        private const val LOGOUT_KEY = "logout"
        private const val RC_AUTH = 1
        private const val RC_REFRESH = 2
        private const val RC_AGREEMENT = 3
        private const val RC_INVITE = 4

        /**
         * The logout extra is read only by this class's onCreate.
         */
        fun getLogoutIntent(context: Context, cls: Class<out Activity>): Intent =
            Intent(context, cls).putExtra(LOGOUT_KEY, true)
    }
}
