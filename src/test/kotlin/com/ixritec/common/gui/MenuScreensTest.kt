/*
 * Reaches each screen from the main menu as a new user would, on a screen tall enough for every
 * menu entry to be tapped. Setup keeps the intent of the promo offer activity shown first, then
 * cancels that activity. Tests tap views by id name and call app.follow() after anything that
 * starts or ends an activity. They read dialogs, toasts, the clipboard, loaded WebView URLs and
 * the intents that app.outside records for other apps. Server-side state is changed through
 * TestBackend.server, and local state through the Preferences objects.
 */
package com.ixritec.common.gui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.activities.MainActivity
import com.ixritec.common.gui.activities.PromoActivity
import com.ixritec.common.gui.activities.SignupActivity
import com.ixritec.common.gui.activities.WebviewActivity
import com.ixritec.common.gui.fragments.AccountFragment
import com.ixritec.common.gui.fragments.HistoryFragment
import com.ixritec.common.gui.fragments.MainMenuFragment
import com.ixritec.common.network.Network
import com.ixritec.common.network.TestBackend
import com.ixritec.common.network.newUserToPromoOffer
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import start.AppDriver
import timber.log.Timber

/** The screens the main menu opens, each from the menu as the app reaches it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp") // every menu entry on screen, so taps reach them
class MenuScreensTest {
    @get:Rule
    val app = AppDriver()

    @Before
    fun toMainMenu() {
        app.newUserToPromoOffer()
        // At this point app.top is the promo offer, so its intent is kept before cancelling it for
        // promoOfferResolvedAndDirectLink to reopen.
        promo = app.top.intent
        app.tap("cancelBtn") // the profile's promo offer, on top of the menu
    }

    private lateinit var promo: Intent

    /**
     * A getter rather than a value, so each use reads the newest dialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Dismisses after reading, so the dialog does not stay over the screen for the next tap.
     */
    private fun message() = shadowOf(dialog).message.toString().also { dialog.dismiss() }
    private fun str(id: Int, vararg args: Any) = app.top.getString(id, *args)
    private fun <T : android.view.View> view(id: Int) = app.top.findViewById<T>(id)
    /**
     * Calls follow after starting, so that app.top becomes the new activity.
     */
    private fun open(intent: Intent) = app.top.startActivity(intent).also { app.follow() }
    private fun fragment() = (app.top as androidx.fragment.app.FragmentActivity)
        .supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun accountSavesGameName() {
        UserPreferences.minSum.putString("") // no minimum known: the screen counts it as 0
        app.tap("menu_account")
        val name = view<EditText>(R.id.user_name_et)
        // A blank name is refused with a dialog naming the game and its nickname field.
        name.setText(" ")
        app.tap("start_login_btn")
        assertEquals(str(R.string.email_not_valid_message, "the game", "nickname"), message())
        name.setText("Pilot")
        app.tap("start_login_btn")
        // Saving asks for confirmation, and the positive button confirms it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.follow()
        // Started again, the profile brings the saved name; saving it unchanged only says so
        val again = AppDriver().apply { app.close(); launch(); tap("cancelBtn"); tap("menu_account") }
        assertEquals("Pilot", again.top.findViewById<EditText>(R.id.user_name_et).text.toString())
        again.tap("start_login_btn")
        // An unchanged name gives a toast, not a dialog.
        assertEquals(again.top.getString(R.string.email_not_changed, "the game", "nickname"), ShadowToast.getTextOfLatestToast())
        again.close()
    }

    @Test
    fun signupActivityShowsAccount() {
        open(Intent(app.top, SignupActivity::class.java))
        assertTrue(fragment() is AccountFragment)
        // A new user's balance shows as 0.00.
        assertEquals("0.00", view<TextView>(R.id.userBalance).text.toString())
        assertTrue(view<EditText>(R.id.user_name_et).isShown)
    }

    @Test
    fun inviteShowsCopiesAndSharesCode() {
        app.tap("menu_invite")
        val code = UserPreferences.userRefCode.getString()!!
        assertEquals(code, view<TextView>(R.id.tv_invite_code).text.toString())
        // Tapping the code row copies the code to the clipboard.
        app.tap("layout_invite_code")
        val clipboard = app.top.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        app.tap("btn_invite_share")
        // app.outside.last() is the latest intent sent outside the app.
        val share = app.outside.last()
        assertEquals(Intent.ACTION_SEND, share.action)
        // Only a piece of the shared text is checked: the code followed by the bonus amount.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("$code and get 50 "))
    }

    @Test
    fun bonusCodeBlankUnknownAndApplied() {
        app.tap("menu_bonus_code")
        // An empty field is refused with the same failure message as an unknown code.
        app.tap("refCodeBtn")
        assertEquals(str(R.string.bonus_code_failure), message())
        view<EditText>(R.id.refCode).setText("NOPE")
        app.tap("refCodeBtn")
        assertEquals(str(R.string.bonus_code_failure), message())
        view<EditText>(R.id.refCode).setText("WELCOME")
        app.tap("refCodeBtn")
        // The message is read without message(), because dismissing would lose the positive button
        // clicked next.
        assertEquals(str(R.string.bonus_code_success), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.follow()
        assertTrue(fragment() is MainMenuFragment)
        // After WELCOME the profile reports a balance of 10000.
        assertEquals(10000L, runBlocking { Network.getProfile(false, null) }!!.body()!!.user!!.balance)
    }

    @Test
    fun historyEmptyRefreshPagingAndFailure() {
        app.tap("menu_history")
        assertTrue(view<TextView>(R.id.empty_tv).isShown)
        val list = view<RecyclerView>(R.id.history_rv)
        val swipe = view<SwipeRefreshLayout>(R.id.history_srl)
        // Reflection again, because SwipeRefreshLayout has no getter for its listener. Calling it
        // runs the pull code without a gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        fun pull() = (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh().also { app.settle() }

        val userId = UserPreferences.userId.getString()!!.toLong()
        // Twenty-five credits of 100 to 2500 each give the history 25 entries to page through.
        repeat(25) { TestBackend.server.creditUser(userId, (it + 1) * 100L) }
        pull()
        assertTrue(list.isShown)
        // A first page of 20 entries plus the load-more row makes 21.
        assertEquals(21, list.adapter!!.itemCount) // the first page and the load-more row
        // Scrolling far past the end loads the next page. With all 25 entries loaded, the
        // load-more row is gone.
        list.scrollBy(0, 100000)
        app.settle()
        assertEquals(25, list.adapter!!.itemCount) // both pages, no load-more row

        // With this session id the refresh fails. The list drops to a single row, pulling is
        // disabled, and the screen shows the no-connection message.
        Preferences.activeSessionId.putString("expired")
        pull()
        assertEquals(1, list.adapter!!.itemCount)
        assertFalse(swipe.isEnabled)
        assertTrue(app.screen().contains(str(R.string.not_connect_message)))
    }

    @Test
    fun supportMailsLogAndShowsInfoAndHistory() {
        // Logged before support opens, so the mailed logs must contain this line.
        Timber.e("support log line")
        app.tap("menu_support")
        app.tap("help_btn")
        // The mail intent arrives wrapped, so it is read from EXTRA_INTENT of the intent that was
        // sent.
        val mail = app.outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(str(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("LOGS: /E:"))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("support log line"))
        app.tap("didnt_get_coins_btn")
        assertEquals(Bindings.BString.didntGetCoinsTextString(), message())
        app.tap("didnt_get_codes_btn")
        assertEquals(str(R.string.didnt_get_code_msg), message())
        app.tap("events_btn")
        assertTrue(fragment() is HistoryFragment)
    }

    @Test
    fun termsPagesAndMailtoLink() {
        // With the agreement unavailable its link is hidden. Going back returns to the menu before
        // support is reopened with the agreement available.
        Preferences.agreementAvailable.putBoolean(false)
        app.tap("menu_support")
        assertFalse(view<TextView>(R.id.agreement_link_tv).isShown)
        app.top.onBackPressed()
        app.follow()
        Preferences.agreementAvailable.putBoolean(true)
        app.tap("menu_support")
        app.tap("agreement_link_tv")
        assertEquals("https://api.service.example/terms/agreement", shadowOf(view<WebView>(R.id.root_wv)).lastLoadedUrl)
        app.top.onBackPressed()
        app.follow()
        app.tap("privacy_policy_lint_tv")
        val page = view<WebView>(R.id.root_wv)
        assertEquals("https://api.service.example/terms/privacy-policy", shadowOf(page).lastLoadedUrl)
        // A mailto link is not loaded. It becomes a mail intent whose address and subject come
        // from the link.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "mailto:legal@service.example?subject=Terms")
        app.follow()
        val mail = app.outside.last()
        assertEquals("legal@service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Terms", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // Without a mail app the link does nothing
        shadowOf(app.top.application).checkActivities(true)
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "mailto:legal@service.example"))
    }

    @Test
    fun promoOfferResolvedAndDirectLink() {
        val offer = promo
        assertEquals(PromoActivity::class.java.name, offer.component!!.className)
        open(offer)
        app.tap("startOffer")
        // The tracking id comes from the offer intent, or -1 if it is missing. It is stored and
        // added as click_id to the partner URL that is opened.
        val trackingId = offer.getIntExtra("trackingId", -1)
        assertEquals(trackingId, UserPreferences.promoOfferTrackingId.getInt())
        assertEquals("https://promo.example/partner-game?click_id=$trackingId", app.outside.last().dataString)
        // Starting the offer leaves the app on MainActivity.
        assertTrue(app.top is MainActivity)

        // An offer built straight from OfferData works the same way: its own URL and tracking id 7
        // are used.
        open(PromoActivity.getPromoOfferIntent(app.top, com.ixritec.common.network.models.OfferData(
            url = "https://promo.example/direct", trackingId = 7)))
        app.tap("startOffer")
        assertEquals(7, UserPreferences.promoOfferTrackingId.getInt())
        assertEquals("https://promo.example/direct", app.outside.last().dataString)
    }

    @Test
    fun webviewLoadsUrlAndBackCloses() {
        // The URL is passed as an extra. Pressing back closes the activity and returns to
        // MainActivity.
        open(Intent(app.top, WebviewActivity::class.java).putExtra(WebviewActivity.WEBVIEW_EXTRA_URL, "https://video.example/tip"))
        assertEquals("https://video.example/tip", shadowOf(view<WebView>(R.id.root_wv)).lastLoadedUrl)
        app.top.onBackPressed()
        app.follow()
        assertTrue(app.top is MainActivity)
    }
}
