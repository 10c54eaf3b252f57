package com.ixritec.common.gui

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.Auth
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.fragments.ChestFragment
import com.ixritec.common.gui.widget.GldWidgetProvider
import com.ixritec.common.network.Network
import com.ixritec.common.network.TestBackend
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.shortCurrencyStr
import com.unity3d.ads.UnityAds
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
    private val app = AppDriver()
    private var userId = 0L

    @Before
    fun toMainMenu() {
        TestBackend.baseUrl
        Auth.GoogleSignInApi.email = "${UUID.randomUUID()}@localhost"
        UserPreferences.isFirstRun.putBoolean(false)
        app.launch()
        app.tap("checkbox_agreement")
        app.tap("button_agree")
        app.tap("refCodeCancelBtn")
        userId = UserPreferences.user.getUser()!!.userId!!.toLong()
    }

    private fun text(id: Int) = app.top.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = app.top.findViewById<View>(id).takeIf { it.isShown }

    /** Taps, then runs the main looper (animations, answers) until [done] gives a value. */
    private fun tap(id: String, done: () -> Any?) {
        app.tap(id)
        await(done)
    }

    private fun await(done: () -> Any?) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done() != null) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out\n${app.screen()}")
    }

    private fun openChest() {
        tap("menu_chest") { shown(R.id.chest_cl) }
        assertEquals(0.shortCurrencyStr(), text(R.id.open_price_tv))
        tap("chest_switcher") { shown(R.id.prize_text_view_fl) }
    }

    @Test
    fun chestOpensAfterTheVideoThenIsRefusedWithoutBalance() {
        UnityAds.setReady("rewardedVideo")
        openChest()
        assertEquals(listOf("rewardedVideo"), UnityAds.shownPlacements)
        val balance = runBlocking { Network.getProfile(false, null)!!.body()!!.user!!.balance!! }
        assertEquals(balance, UserPreferences.balance.getLong())
        assertEquals((balance / 100).toInt().shortCurrencyStr(), text(R.id.balance_tv))

        tap("open_new_chest_btn") { shown(R.id.open_price_tv) }
        assertEquals(10.shortCurrencyStr(), text(R.id.open_price_tv))
        UserPreferences.balance.putLong(999)
        tap("chest_switcher") { ShadowToast.getTextOfLatestToast() }
        val refused = Bindings.BString.noBalanceForOpenString()
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        // Enough as far as the app knows, but not on the server
        ShadowToast.reset()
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
        tap("take_bonus_btn") { ShadowDialog.getLatestDialog() }
        assertEquals(app.top.getString(R.string.cashback_not_ready_error_text, "5"),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        repeat(5) { TestBackend.server.creditUser(userId, 1000) }
        val swipe = app.top.findViewById<SwipeRefreshLayout>(R.id.cashback_swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        await { text(R.id.tasks_counter_tv).takeIf { it == "5" } }
        assertEquals(1, app.top.findViewById<ViewGroup>(R.id.tasks_counter_pb).childCount)
        val earned = app.top.getString(R.string.cashback_all_earned_text, "5")
        tap("take_bonus_btn") { text(R.id.total_earned_counter_tv).takeIf { it == earned } }
        assertEquals("0", text(R.id.tasks_counter_tv))
        assertEquals(5, app.top.findViewById<ViewGroup>(R.id.tasks_counter_pb).childCount)
    }

    @Test
    fun widgetShowsTheOpenedChestAndItsClickOpensTheChest() {
        val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = widgets.createWidget(GldWidgetProvider::class.java, R.layout.widget_gld)
        openChest()
        val view = widgets.getViewFor(id)
        val chest = view.findViewById<TextView>(R.id.widget_chest)
        assertTrue(chest.text.toString(), chest.text.matches(Regex("Chest in \\d+:\\d\\d")))
        assertEquals("Cashback", view.findViewById<TextView>(R.id.widget_cashback).text.toString())

        chest.performClick()
        app.follow()
        shadowOf(Looper.getMainLooper()).idle()
        val container = (app.top as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(container is ChestFragment)
    }
}
