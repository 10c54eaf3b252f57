/*
 * Drives a cashback screen through three view states: loading, not started, and started, where
 * "started" shows counters and a progress bar. On creation it shows the loading state and asks the
 * server for the cashback state. The answer either opens the start panel or draws the started
 * panel from the returned data. The start button, the take button and pull-to-refresh each make
 * another network call. Each handler that gets a body stores total and completed counts in
 * Preferences, refreshes the widget and redraws the started panel. Every view lookup goes through
 * requireView(), so these handlers need the fragment's view to exist.
 */
package com.ixritec.common.gui.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.gui.util.views.CashbackProgressbar
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.CashbackResponseDto
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.alert
import com.ixritec.common.util.asFormattedString
import com.ixritec.common.util.asString
import com.ixritec.common.util.fullCurrencyStr
import com.ixritec.common.util.hide
import com.ixritec.common.util.show
import com.ixritec.common.util.toast
import com.ixritec.common.util.updateWidget
import com.ixritec.common.util.preferences.Preferences

import retrofit2.Response

class CashbackFragment : BaseFragment(
    layoutId = R.layout.cashback,
    titleText = R.string.menu_cashback_label.asString()
) {

    companion object {
        /**
         * Builds the fragment reflectively through its public no-argument constructor, so it has
         * the same effect as calling the constructor directly.
         */
        fun create(): CashbackFragment = CashbackFragment::class.java.getConstructor().newInstance()

        const val TAG = "CASHBACK"
    }

    override fun initUI(view: View, savedInstanceState: Bundle?) {
        uifcs.addAll(UIFlavorConfig.cashbackUifc)

        // The loading state is drawn before the request starts, so the spinner is visible and
        // pull-to-refresh is off while the first state request runs.
        setupLoadingState()

        doAsyncAndThenUi(
            loading = { Network.cashbackState() },
            then = { response -> onCashbackStateResponse(response) }
        )
    }

    /**
     * Hides both content panels and disables the swipe layout, so a pull cannot start a second
     * request while one is loading.
     */
    private fun setupLoadingState() = with(requireView()) {
        findViewById<ConstraintLayout>(R.id.cashback_init_state_cl).hide()
        findViewById<ConstraintLayout>(R.id.cashback_start_state_cl).hide()
        findViewById<ProgressBar>(R.id.progress_bar).show()
        findViewById<SwipeRefreshLayout>(R.id.cashback_swipe_refresh).isEnabled = false
    }

    private fun setupStartingState() = with(requireView()) {
        findViewById<ConstraintLayout>(R.id.cashback_init_state_cl).hide()
        findViewById<ConstraintLayout>(R.id.cashback_start_state_cl).show()
        findViewById<ProgressBar>(R.id.progress_bar).hide()

        findViewById<Button>(R.id.start_using_cashback_btn).apply {
            isActivated = true
            text = R.string.cashback_start_btn_text.asString()
        }

        // The title is only filled in when a cashback config exists; otherwise the layout's own
        // text stays.
        AppConfig.cashbackConfig?.let {
            findViewById<TextView>(R.id.main_title_start_state_tv_text).text =
                    R.string.cashback_main_title.asFormattedString(it.count, fullCurrencyStr())
        }
        // Each call sets a new listener, replacing any earlier one, so repeated redraws never
        // stack start requests.
        findViewById<Button>(R.id.start_using_cashback_btn).setOnClickListener {
            doAsyncAndThenUi(
                loading = { Network.cashbackStart() },
                then = { response -> onCashbackStartResponse(response) }
            )
        }
    }

    private fun setupInitedState(data: CashbackResponseDto) = with(requireView()) {
        findViewById<ConstraintLayout>(R.id.cashback_init_state_cl).show()
        findViewById<SwipeRefreshLayout>(R.id.cashback_swipe_refresh).apply {
            show()
            isEnabled = true
            isRefreshing = false
        }
        findViewById<ConstraintLayout>(R.id.cashback_start_state_cl).hide()
        findViewById<ProgressBar>(R.id.progress_bar).hide()

        findViewById<TextView>(R.id.main_title_tv_text).text =
                R.string.cashback_main_title.asFormattedString(data.totalCount, fullCurrencyStr())

        findViewById<TextView>(R.id.tasks_counter_tv).text =
                data.count.toString()
        findViewById<TextView>(R.id.tasks_counter_tv_text).text =
                R.string.cashback_completed_tasks_text.asString()
        findViewById<CashbackProgressbar>(R.id.tasks_counter_pb).apply {
            // If the bar invokes this lambda, the screen falls back to the loading state and shows
            // a server-error toast.
            setMinMax(min = 0, max = data.totalCount) {
                setupLoadingState()
                this@CashbackFragment.toast(R.string.server_error_message)
            }
            // If the bar invokes this lambda, its progress is reset to zero.
            setProgress(data.count) {
                findViewById<CashbackProgressbar>(R.id.tasks_counter_pb).setProgress(0)
            }
        }

        // The same count-against-total test decides the icon, the take button's look and the click
        // branch. For example, 5 of 5 enables them and 4 of 5 does not.
        findViewById<ImageView>(R.id.percent_iv).isEnabled = data.count >= data.totalCount

        findViewById<SwipeRefreshLayout>(R.id.cashback_swipe_refresh).setOnRefreshListener {
            doAsyncAndThenUi(
                loading = { Network.cashbackState() },
                then = { response -> onCashbackStateResponse(response) }
            )
        }

        findViewById<TextView>(R.id.cashback_counter_tv).text =
                data.value.toInt().toString()
        findViewById<TextView>(R.id.cashback_counter_tv_text).text =
                R.string.cashback_counter_text.asFormattedString(fullCurrencyStr())

        findViewById<TextView>(R.id.total_earned_counter_tv).text =
                R.string.cashback_all_earned_text.asFormattedString(data.valueTotal)

        findViewById<Button>(R.id.take_bonus_btn).apply {
            text = R.string.cashback_get_btn_text.asString()
            isActivated = data.count >= data.totalCount
        }
        // The listener reads the data captured at the last redraw. Every later redraw replaces the
        // listener, so it always checks the newest counts.
        findViewById<Button>(R.id.take_bonus_btn).setOnClickListener {
            if (data.count >= data.totalCount) {
                doAsyncAndThenUi(
                    loading = { Network.cashbackTake() },
                    then = { response -> onCashbackTakeResponse(response) }
                )
            } else {
                // When the goal is not met, the alert names the total needed, for example "10",
                // and its OK button only closes it.
                alert {
                    message =
                            R.string.cashback_not_ready_error_text.asFormattedString(data.totalCount)
                    okButton {}
                }.show()
            }
        }
    }

    private fun onCashbackStateResponse(response: Response<CashbackResponseDto>?) {
        // Whatever the answer, a pull's spinner stops.
        requireView().findViewById<SwipeRefreshLayout>(R.id.cashback_swipe_refresh).isRefreshing = false
        // A not-started answer stores -1 for both counts before the widget refresh, so the widget
        // sees that no cashback is running.
        if (response != null && with(Network) { response.cashbackIsNotStarted() }) {
            Preferences.cashbackTotalCount putInt -1
            Preferences.cashbackCount putInt -1
            updateWidget()
            setupStartingState()
        } else {
            // When checkedBody yields null, the handler returns early and no Preferences or widget
            // change is made. The current view stays, which may still be the loading state.
            val data = with(Network) { response.checkedBody(requireContext()) } ?: return
            Preferences.cashbackTotalCount putInt data.totalCount
            Preferences.cashbackCount putInt data.count
            updateWidget()
            setupInitedState(data)
        }
    }

    /**
     * Same as the state handler's success path, but it also reports a "cashback_started" metric
     * event before storing the counts.
     */
    private fun onCashbackStartResponse(response: Response<CashbackResponseDto>?) {
        val data = with(Network) { response.checkedBody(requireContext()) } ?: return
        IxriTecUtil.reportEventMetric("cashback_started")
        Preferences.cashbackTotalCount putInt data.totalCount
        Preferences.cashbackCount putInt data.count
        updateWidget()
        setupInitedState(data)
    }

    /**
     * After a take, the server's fresh counts are stored and redrawn, so the button state follows
     * whatever totals the server returns.
     */
    private fun onCashbackTakeResponse(response: Response<CashbackResponseDto>?) {
        val data = with(Network) { response.checkedBody(requireContext()) } ?: return
        Preferences.cashbackTotalCount putInt data.totalCount
        Preferences.cashbackCount putInt data.count
        updateWidget()
        setupInitedState(data)
    }
}
