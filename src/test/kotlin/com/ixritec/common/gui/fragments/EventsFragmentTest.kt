/*
 * Tests the payouts list of MainActivity opened on its EVENTS screen against the local backend,
 * and checks EventsAdapter and the withdrawal error texts on their own. signIn creates a new user
 * over Network with a chosen balance and stores the session and profile in preferences; this must
 * happen before payouts builds the activity. withdrawWith waits for the screen to load, then
 * presses Withdraw. Because requests answer on other threads, each step waits with await, which
 * polls rowView and emptyText until they stop returning null for hidden views.
 */
package com.ixritec.common.gui.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.adapters.EventsAdapter
import com.ixritec.common.gui.activities.MainActivity
import com.ixritec.common.network.Network
import com.ixritec.common.network.TestBackend
import com.ixritec.common.network.await
import com.ixritec.common.network.models.profile.GiftCodeDto
import com.ixritec.common.network.models.profile.GiftCodeStatusDto
import com.ixritec.common.network.models.profile.PaySystemDto
import com.ixritec.common.network.models.withdrawal.NotReadyReasonDto
import com.ixritec.common.network.models.withdrawal.WithdrawalDto
import com.ixritec.common.network.models.withdrawal.WithdrawalStateDto
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.models.UserProfile
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The payouts screen (EVENTS) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EventsFragmentTest {

    /** Signs in a new user as AuthorizeActivity does and stores the profile as LaunchActivity does. */
    private fun signIn(balance: Long) = runBlocking {
        // Touching baseUrl sets the API host before Network is first used.
        TestBackend.baseUrl
        // Auth with a random name creates a new user on each call; its session id is stored before
        // the profile calls below.
        Preferences.activeSessionId.putString(Network.auth(null, "payouts-${UUID.randomUUID()}")!!.body()!!.sessionId)
        // The balance is set for the id from a first profile call, and the profile is fetched
        // again so that it carries that balance.
        TestBackend.server.setBalance(Network.getProfile(false, null)!!.body()!!.user!!.id, balance)
        val profile = UserProfile().apply { updateFromResponse(Network.getProfile(false, null)!!.body()!!) }
        // Saved both through the preferences editor and as the user object, so the screen and the
        // balance assertions read the same profile.
        Preferences.edit().also { profile.saveToSettings(it) }.apply()
        UserPreferences.user.putUser(profile)
    }

    /**
     * Starts MainActivity straight on the EVENTS screen, without going through the launcher.
     */
    private fun payouts() = Robolectric.buildActivity(MainActivity::class.java,
        MainActivity.getMainIntent(RuntimeEnvironment.getApplication(), "EVENTS")).setup().get()


    /**
     * Only the first row is read; the result is null when there is no row or the view is hidden,
     * so await keeps polling.
     */
    private fun MainActivity.rowView(id: Int): View? =
        findViewById<RecyclerView>(R.id.events_list).getChildAt(0)?.findViewById<View>(id)?.takeIf { it.isShown }

    private fun MainActivity.emptyText() = findViewById<TextView>(R.id.events_empty).takeIf { it.isShown }?.text?.toString()

    /** Signs in with that balance, opens the payouts and presses Withdraw. */
    private fun withdrawWith(balance: Long): MainActivity {
        signIn(balance)
        val activity = payouts()
        // A new user has no withdrawals, so the shown empty text marks the screen as loaded before
        // Withdraw is pressed.
        await { activity.emptyText() }
        activity.findViewById<View>(R.id.events_withdraw).performClick()
        return activity
    }

    @Test
    fun readyWithdrawalCodeIsTakenAndConfirmed() {
        val activity = withdrawWith(15000)
        // Each button appears only after the previous step's request answers, hence one await per
        // step: receive, get, confirm.
        await { activity.rowView(R.id.receive_code_btn) }.performClick()
        await { activity.rowView(R.id.get_code_btn) }.performClick()
        await { activity.rowView(R.id.confirmCodeButton) }.performClick()
        val code = activity.rowView(R.id.code_string_tv) as TextView
        // The code must be three groups of four word characters joined by hyphens.
        assertTrue(code.text.matches(Regex("\\w{4}-\\w{4}-\\w{4}")))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val collect = await { activity.rowView(R.id.collect_tv) as TextView? }
        assertEquals(activity.getString(R.string.collect_button_text), collect.text.toString())
        // The stored balance fell from 15000 to 5000, so the withdrawal took 10000.
        assertEquals(5000L, UserPreferences.user.getUser()!!.balance)
    }

    @Test
    fun withdrawalBelowMinimumIsRefused() {
        // 9999 is one below the 10000 taken in the test above; idling the looper lets the refusal
        // dialog show.
        val activity = withdrawWith(9999)
        shadowOf(Looper.getMainLooper()).idle()
        val info = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString()
        // The message must start with the minimum and keep no unfilled ## marker; the message text
        // doubles as the assertion message.
        assertTrue(info, info.startsWith("Withdrawal from 100 ") && "##" !in info)
        // The server must hold no withdrawal for this user.
        assertTrue(runBlocking { Network.getWithdrawals() }!!.body()!!.data!!.isEmpty())
    }

    @Test
    fun aRecycledRowActsOnItsOwnWithdrawal() {
        val taken = ArrayList<Long>()
        // Collects the ids passed to the first callback, which the get-code button fires.
        val adapter = EventsAdapter({ taken += it }, {})
        val time = 1_700_000_000_000L
        fun withdrawal(id: Long, code: GiftCodeStatusDto?, state: WithdrawalStateDto) = WithdrawalDto().apply {
            this.id = id
            paySystem = PaySystemDto().apply { title = "Gift card" }
            giftCode = code?.let { GiftCodeDto(it) }
            this.state = state
            processedTime = time
        }
        // Positions 0 to 2 hold withdrawals 1 to 3: given code, no code, and ready with an empty
        // code.
        adapter.items = arrayListOf(withdrawal(1, GiftCodeStatusDto.GIVEN, WithdrawalStateDto.PROCESSED),
            withdrawal(2, null, WithdrawalStateDto.PROCESSED), withdrawal(3, GiftCodeStatusDto.EMPTY, WithdrawalStateDto.READY))
        val row = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0)
        adapter.onBindViewHolder(row, 0)
        // The same holder is bound to position 0 and then reused for position 1, so the click must
        // report 2, not 1.
        adapter.onBindViewHolder(row, 1)
        row.itemView.findViewById<View>(R.id.get_code_btn).performClick()
        assertEquals(listOf(2L), taken)
        adapter.onBindViewHolder(row, 2)
        // Rebound to position 2, the processed time must show the shared time in the app's date
        // format.
        assertEquals(IxriTecUtil.DATE_FORMAT.format(Date(time)), row.itemView.findViewById<TextView>(R.id.processed_time_tv).text.toString())
    }

    @Test
    fun bannedRefusalsNameTheSupportAddress() {
        val support = RuntimeEnvironment.getApplication().getString(R.string.support_email)
        for (reason in listOf(NotReadyReasonDto.IP_BANNED, NotReadyReasonDto.ACCOUNT_BANNED, NotReadyReasonDto.GAME_NAME_BANNED)) {
            // Each ban reason must produce text containing the support address; the reason's name
            // labels a failure.
            assertTrue(reason.name, with(Bindings.BString) { reason.getWithdrawErrorMessageString() }.contains(support))
        }
    }

    @Test
    fun noWithdrawalsShowEmptyText() {
        signIn(0)
        val activity = payouts()
        // A zero balance shows the empty text with the minimum and hides the list.
        assertTrue(await { activity.emptyText() }.startsWith("No payouts yet. Withdrawal starts from 100 "))
        assertTrue(!activity.findViewById<View>(R.id.events_list).isShown)
    }
}
