/*
 * Builds the main menu. initUI shows the stored balance at once and then refreshes it from a new
 * profile load. It connects each MenuItem to a screen that opens in the activity's container. When
 * AppConfig has a stream type, it adds the stream player as a child fragment. A screen key given
 * to create is used once and opens that screen. Every screen goes through open, which puts it on
 * the back stack under a name.
 */
package com.ixritec.common.gui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.activities.SupportActivity
import com.ixritec.common.gui.base.BaseOfferFragment
import com.ixritec.common.gui.util.MenuItem
import com.ixritec.common.network.Network
import com.ixritec.common.util.appName
import com.ixritec.common.util.asString
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.showIf
import com.ixritec.common.util.withArgs

/**
 * The main menu: the balance, one entry a screen, the stream header. A screen key (CHEST, EVENTS,
 * CASHBACK) opens that screen at once.
 */
class MainMenuFragment : BaseOfferFragment(R.layout.fragment_main_menu, appName()) {

    override fun initUI(view: View, savedInstanceState: Bundle?) {
        super.initUI(view, savedInstanceState)
        val user = UserPreferences.user.getUser()
        val balance = view.findViewById<TextView>(R.id.menu_balance)
        // The balance is in hundredths, so 12345 is formatted as 123.45.
        balance.text = R.string.balance_format_big.asString((user?.balance ?: 0L) / 100.0)
        // The balance changes on other screens and on the server: the profile is loaded again
        doAsyncAndThenUi(loading = { Network.getProfile(readNews = false, getBlacklist = null)?.body() }) { response ->
            if (response == null || user == null || !user.updateFromResponse(response)) return@doAsyncAndThenUi
            UserPreferences.user.putUser(user)
            Preferences.edit().also { user.saveToSettings(it) }.apply()
            balance.text = R.string.balance_format_big.asString((user.balance ?: 0L) / 100.0)
        }

        item(view, R.id.menu_offerwalls) { showOfferwallFragment() }
            .setCaption(Bindings.BString.offersButtonTextString())
        item(view, R.id.menu_chest) { open(ChestFragment(), CHEST) }
        item(view, R.id.menu_payouts) { open(EventsFragment(), EVENTS) }
        // supportCashback is set by LaunchActivity from the profile before the main menu opens.
        item(view, R.id.menu_cashback) { open(CashbackFragment.create(), CASHBACK) }
            .showIf(AppConfig.supportCashback)
        item(view, R.id.menu_account) { open(AccountFragment(), "ACCOUNT") }
        item(view, R.id.menu_invite) {
            val bonus = user?.bonusConfig
            // Without a bonus config, both values are passed as 0.
            open(BonusCodeFragment.create(bonus?.referrerCompletionPercent ?: 0,
                bonus?.referralInviteBonus ?: 0), BonusCodeFragment.TAG)
        }.setCaption(Bindings.BString.menuInviteLabelString())
        item(view, R.id.menu_bonus_code) { open(EnterCodeFragment(), "ENTER_CODE") }
        item(view, R.id.menu_history) { open(HistoryFragment(), "HISTORY") }
        item(view, R.id.menu_support) { startActivity(Intent(context, SupportActivity::class.java)) }

        // After recreation the child fragment manager restores the existing player, so a new one
        // is added only on a fresh start.
        if (AppConfig.streamType != null && savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.stream_container, StreamPlayerFragment())
                .commit()
        }
        view.findViewById<View>(R.id.stream_container).showIf(AppConfig.streamType != null)

        // The key is removed from the arguments so that a recreated fragment, which gets the same
        // arguments back, does not open the screen again.
        val screenKey = arguments?.getString(SCREEN_KEY)
        arguments?.remove(SCREEN_KEY)
        view.post {
            // A null or unknown key opens nothing.
            when (screenKey) {
                CHEST -> open(ChestFragment(), CHEST)
                EVENTS -> open(EventsFragment(), EVENTS)
                CASHBACK -> open(CashbackFragment.create(), CASHBACK)
            }
        }
    }

    private fun item(view: View, id: Int, onClick: () -> Unit): MenuItem =
        view.findViewById<MenuItem>(id).apply { setOnClickListener { onClick() } }

    /**
     * Replaces the activity's container, so the new screen takes the menu's place and Back returns
     * to the menu.
     */
    private fun open(fragment: Fragment, name: String) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(name)
            .commit()
    }

    companion object {
        private const val SCREEN_KEY = "to_screen"
        private const val CHEST = "CHEST"
        private const val EVENTS = "EVENTS"
        private const val CASHBACK = "CASHBACK"

        fun create(screenKey: String?) = MainMenuFragment().withArgs(SCREEN_KEY to screenKey)
    }
}
