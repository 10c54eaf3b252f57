package scratch

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.Auth
import com.ixritec.common.R
import com.ixritec.common.network.TestBackend
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.preferences.Preferences
import java.time.Duration
import java.util.UUID
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import start.AppDriver

@RunWith(RobolectricTestRunner::class)
class ScratchChestTest {
    private val app = AppDriver()
    private var userId = 0L

    @Before
    fun toMainMenu() {
        TestBackend.baseUrl
        org.robolectric.shadows.ShadowLog.stream = System.err
        timber.log.Timber.plant(timber.log.Timber.DebugTree())
        Auth.GoogleSignInApi.email = "${UUID.randomUUID()}@localhost"
        UserPreferences.isFirstRun.putBoolean(false)
        app.launch()
        app.tap("checkbox_agreement")
        app.tap("button_agree")
        app.tap("refCodeCancelBtn")
        userId = UserPreferences.user.getUser()!!.userId!!.toLong()
    }
    private fun run() { val t0 = System.currentTimeMillis(); var last = ""; repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); val s = app.screen(); if (s != last) { System.err.println("t+" + (System.currentTimeMillis() - t0) + " changed"); last = s }
  if (it == 40) { val f = (app.top as androidx.appcompat.app.AppCompatActivity).supportFragmentManager.findFragmentById(R.id.container)!!; System.err.println("FRAG vis=${f.isVisible} added=${f.isAdded} token=${f.view?.windowToken} state=${f.lifecycle.currentState} viewstate=${f.viewLifecycleOwner.lifecycle.currentState}") }
  if (it == 1000) Thread.getAllStackTraces().forEach { (t, st) -> if (!t.name.startsWith("Reference") && !t.name.startsWith("Finalizer") && !t.name.startsWith("Signal")) System.err.println("THREAD " + t.name + " " + t.state + "\n  " + st.take(25).joinToString("\n  ")) } } }
    private fun tap(id: String) { app.tap(id); run() }
    private fun p(label: String) = System.err.println("=== $label toast=${ShadowToast.getTextOfLatestToast()} widget: chest=${Preferences.millisToNextChest.getLong()} free=${Preferences.hasFreeLotteryAttempt.getBoolean()} cb=${Preferences.cashbackCount.getInt()}/${Preferences.cashbackTotalCount.getInt()}\n" + app.screen())

    @Test
    fun chest() {
        tap("menu_chest"); p("info")
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        tap("chest_switcher"); p("no network")
        shadowOf(cm).setActiveNetworkInfo(ni)
        for (i in 1..6) {
            TestBackend.server.setBalance(userId, 100000); UserPreferences.balance.putLong(100000)
            ShadowToast.reset()
            tap("chest_switcher"); p("open $i")
            tap("open_new_chest_btn"); p("new $i")
        }
        app.top.onBackPressed(); run()
        tap("menu_chest"); p("again")
    }

    //@Test
    fun cashback() {
        tap("menu_cashback"); p("not started")
        tap("start_using_cashback_btn"); p("started")
        repeat(2) { TestBackend.server.creditUser(userId, 1000) }
        val swipe = app.top.findViewById<SwipeRefreshLayout>(R.id.cashback_swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        run(); p("refreshed 2")
        val pb = app.top.findViewById<ViewGroup>(R.id.tasks_counter_pb)
        System.err.println("pb children=${pb.childCount} refreshing=${swipe.isRefreshing} " + (0 until pb.childCount).map { shadowOf((pb.getChildAt(it) as ImageView).drawable).createdFromResId })
        System.err.println("active=${R.drawable.item_cashback_progress_active} passive=${R.drawable.item_cashback_progress_passive} full=${R.drawable.item_cashback_progress_full}")
        tap("take_bonus_btn"); p("not ready")
        ShadowDialog.getLatestDialog().dismiss()
        repeat(3) { TestBackend.server.creditUser(userId, 1000) }
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        run(); p("refreshed 5")
        System.err.println("btn activated=" + app.top.findViewById<View>(R.id.take_bonus_btn).isActivated + " percent=" + app.top.findViewById<View>(R.id.percent_iv).isEnabled)
        tap("take_bonus_btn"); p("taken")
    }
}
