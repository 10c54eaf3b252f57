/*
 * Drives the app through AppDriver under Robolectric: each test starts as a new user on the main
 * menu, taps views by their id names, then idles the main looper until the expected view, toast or
 * dialog appears. The chest test checks the price, the rewarded video placement and the refusal
 * when the balance is too low, either in the app or on the server. The cashback test fills the
 * task counter through server credits and a pull-to-refresh. The widget test reads the widget's
 * view after a chest opens. userId, read in setup, lets the tests change the server's record for
 * the same user.
 */
package com.ixritec.common.gui

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.activities.MainActivity
import com.ixritec.common.gui.fragments.ChestFragment
import com.ixritec.common.gui.widget.GldWidgetProvider
import com.ixritec.common.network.Network
import com.ixritec.common.network.TestBackend
import com.ixritec.common.network.newUserToPromoOffer
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.shortCurrencyStr
import com.unity3d.ads.UnityAds
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import start.AppDriver

/** The chest, cashback and the home-screen widget, from the main menu against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChestCashbackWidgetTest {
    @get:Rule
    val app = AppDriver()
    /**
     * Set by toMainMenu before each test, so every test sees the id of its own new user.
     */
    private var userId = 0L

    @Before
    fun toMainMenu() {
        app.newUserToPromoOffer()
        tap("cancelBtn") // the profile's promo offer, on top of the menu
        // Both ids are nullable in the stored user, so a profile stored without one makes setup
        // fail here rather than inside a test.
        userId = UserPreferences.user.getUser()!!.userId!!.toLong()
    }

    /** Closed, the screens stop hearing the ad SDK and the process lifecycle stops, as both outlive the test. */
    private fun text(id: Int) = app.top.findViewById<TextView>(id).text.toString()

    /**
     * Gives null both when the view is absent and when it is not visible to the user, so await can
     * use it as its done condition.
     */
    private fun shown(id: Int) = app.top.findViewById<View>(id)?.takeIf { it.isShown }

    /** Taps the view once it is shown, then lets the app run (animations, answers) until [done] gives a value. */
    private fun tap(name: String, done: () -> Any? = { true }) {
        // The name is resolved to an id at run time because AppDriver.tap takes names. Waiting
        // first keeps the tap from landing before its view is shown.
        await { shown(app.top.resources.getIdentifier(name, "id", app.top.packageName)) }
        app.tap(name)
        await(done)
    }

    /**
     * Polls at most 50 times and idles 200 ms between polls, so the app gets about 10 seconds of
     * looper time. app.follow() runs on every round so that app.top moves to any activity started
     * meanwhile.
     */
    private fun await(done: () -> Any?) {
        repeat(50) {
            if (done() != null) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            app.follow()
        }
        // The message includes app.screen(), so a timeout shows what was on screen.
        throw AssertionError("timed out\n${app.screen()}")
    }

    /**
     * A new user's first chest costs 0. The chest counts as open once the prize frame is shown.
     */
    private fun openChest() {
        tap("menu_chest") { shown(R.id.chest_cl) }
        assertEquals(0.shortCurrencyStr(), text(R.id.open_price_tv))
        tap("chest_switcher") { shown(R.id.prize_text_view_fl) }
    }

    @Test
    fun chestOpensAfterTheVideoThenIsRefusedWithoutBalance() {
        UnityAds.setReady("rewardedVideo")
        val shownBefore = UnityAds.shownPlacements.size
        openChest()
        // Only the placements shown after the count above are kept, so shows from before this test
        // do not count.
        assertEquals(listOf("rewardedVideo"), UnityAds.shownPlacements.drop(shownBefore))
        val balance = runBlocking { Network.getProfile(false, null)!!.body()!!.user!!.balance!! }
        assertEquals(balance, UserPreferences.balance.getLong())
        // The screen shows whole units, so a balance of 2500 hundredths shows as 25.
        assertEquals((balance / 100).toInt().shortCurrencyStr(), text(R.id.balance_tv))

        tap("open_new_chest_btn") { shown(R.id.open_price_tv) }
        // After the first open, the price shown is 10.
        assertEquals(10.shortCurrencyStr(), text(R.id.open_price_tv))
        // 999 hundredths is 9.99, below the price of 10, so this tap ends in the refusal toast.
        UserPreferences.balance.putLong(999)
        tap("chest_switcher") { ShadowToast.getTextOfLatestToast() }
        val refused = Bindings.BString.noBalanceForOpenString()
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        // Enough as far as the app knows, but not on the server
        ShadowToast.reset()
        // The server holds 0 while the app believes it has 50.00, so this refusal can only come
        // from the server's answer, shown with the same text.
        TestBackend.server.setBalance(userId, 0)
        UserPreferences.balance.putLong(5000)
        tap("chest_switcher") { ShadowToast.getTextOfLatestToast() }
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cashbackStartedThenTaken() {
        tap("menu_cashback") { shown(R.id.start_using_cashback_btn) }
        tap("start_using_cashback_btn") { shown(R.id.tasks_counter_tv) }
        assertEquals("0", text(R.id.tasks_counter_tv))
        // Taking the bonus before any task is done opens the not-ready dialog, which names the 5
        // tasks required.
        tap("take_bonus_btn") { ShadowDialog.getLatestDialog() }
        assertEquals(app.top.getString(R.string.cashback_not_ready_error_text, "5"),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        repeat(5) { TestBackend.server.creditUser(userId, 1000) }
        val swipe = app.top.findViewById<SwipeRefreshLayout>(R.id.cashback_swipe_refresh)
        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
        // field. Calling onRefresh then runs the same code as a pull gesture.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener
        pull.onRefresh()
        // takeIf gives null until the counter reads 5, so await keeps polling until the refreshed
        // count arrives.
        await { text(R.id.tasks_counter_tv).takeIf { it == "5" } }
        // The progress bar has 1 child while the counter is at its goal and 5 after the bonus is
        // taken.
        assertEquals(1, app.top.findViewById<ViewGroup>(R.id.tasks_counter_pb).childCount)
        val earned = app.top.getString(R.string.cashback_all_earned_text, "5")
        tap("take_bonus_btn") { text(R.id.total_earned_counter_tv).takeIf { it == earned } }
        assertEquals("0", text(R.id.tasks_counter_tv))
        assertEquals(5, app.top.findViewById<ViewGroup>(R.id.tasks_counter_pb).childCount)

        // A pull whose request fails stops its spinner too
        Preferences.activeSessionId.putString("expired")
        // Calling onRefresh directly does not start the spinner, so it is set by hand. The await
        // then shows that the failed request clears it.
        swipe.isRefreshing = true
        pull.onRefresh()
        await { swipe.takeIf { !it.isRefreshing } }
    }

    @Test
    fun widgetShowsTheOpenedChestAndItsClickOpensTheChest() {
        val context = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Binds an instance of GldWidgetProvider with the widget layout and returns its id for
        // getViewFor.
        val id = widgets.createWidget(GldWidgetProvider::class.java, R.layout.widget_gld)
        openChest()
        // Opened, the chest refreshed the widget: the next free one is hours away
        val view = widgets.getViewFor(id)
        val chest = view.findViewById<TextView>(R.id.widget_chest)
        // The wait string is filled with a regex for the time, so any value like 3:07 matches.
        assertTrue(chest.text.matches(Regex(context.getString(R.string.widget_chest_wait, "\\d+:\\d\\d"))))
        assertEquals(context.getString(R.string.menu_cashback_label), view.findViewById<TextView>(R.id.widget_cashback).text.toString())

        chest.performClick()
        // Peeking reads the started intent without consuming it.
        val intent = shadowOf(context).peekNextStartedActivity()
        // filterEquals compares the action, data, type, class and categories but not extras, which
        // is why to_screen is checked on its own.
        assertTrue(intent.filterEquals(MainActivity.getChestIntent(context)))
        assertEquals("CHEST", intent.getStringExtra("to_screen"))
        // Waits until the delivered intent puts a ChestFragment into the main container.
        await { (app.top as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.container) as? ChestFragment }
    }
}
