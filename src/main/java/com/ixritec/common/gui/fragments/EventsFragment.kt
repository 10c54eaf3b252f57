package com.ixritec.common.gui.fragments

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.adapters.EventsAdapter
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.gui.base.BaseRecyclerAdapter
import com.ixritec.common.gui.base.BaseRecyclerAdapter.AdapterState
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.CodeResponseDto
import com.ixritec.common.network.models.withdrawal.WithdrawalDto
import com.ixritec.common.network.models.withdrawal.WithdrawalRequest
import com.ixritec.common.network.models.withdrawal.WithdrawalResponseDto
import com.ixritec.common.util.alert
import com.ixritec.common.util.asString
import com.ixritec.common.util.hide
import com.ixritec.common.util.setSpannedText
import com.ixritec.common.util.show
import com.ixritec.common.util.spannedText
import com.ixritec.common.util.preferences.UserPreferences

import kotlinx.android.synthetic.main.fragment_events.*
import kotlinx.android.synthetic.main.fragment_events.view.*

import retrofit2.Response

/**
 * The payouts: the user's withdrawals page by page, swipe-to-refresh from the first page, and a
 * button that withdraws once the balance reaches the minimum.
 */
class EventsFragment : BaseFragment(
    R.layout.fragment_events,
    R.string.menu_payouts_label.asString()
) {
    companion object {
        /** The page size of Network.getWithdrawals: a shorter page is the last one. */
        private const val PAGE_SIZE = 50
    }

    private val eventsAdapter = EventsAdapter(::takeCode, ::activateCode)
    private var before: Int? = null

    override fun initUI(view: View, savedInstanceState: Bundle?) {
        view.events_list.layoutManager = LinearLayoutManager(view.context)
        view.events_list.adapter = eventsAdapter
        // The list shows progress until the first refresh answers.
        eventsAdapter.state = AdapterState.PROGRESS
        eventsAdapter.setLoadMoreListener(object : BaseRecyclerAdapter.LoadMoreListener {
            override fun loadMore() {
                doAsync {
                    val response = Network.getWithdrawals(before)
                    doOnUi {
                        onLoadMoreWithdrawals(response)
                    }
                }
            }
        })
        view.events_refresh.setOnRefreshListener { refreshData() }
        view.events_withdraw.setOnClickListener { withdraw() }
        // The first load waits until the added view is shown: doOnUi drops an answer that comes
        // while the view is still hidden.
        view.post { refreshData() }
    }

    private fun refreshData() {
        events_refresh.isEnabled = false
        doAsync {
            val response = Network.getWithdrawals()
            doOnUi {
                onRefreshWithdrawals(response)
            }
        }
    }

    private fun onRefreshWithdrawals(response: Response<WithdrawalResponseDto>?) {
        // Swipe stays on after a failure too, so the list can be asked for again.
        events_refresh.isRefreshing = false
        events_refresh.isEnabled = true
        val withdrawals = response?.body()?.data
        if (response?.isSuccessful != true || withdrawals == null) {
            eventsAdapter.setCanRequest(false)
            eventsAdapter.state = AdapterState.CONNECTION_FAILED
            events_empty.hide()
            events_list.show()
            return
        }
        eventsAdapter.state = AdapterState.ITEMS
        // Replaces the old items, so a refresh never duplicates rows.
        eventsAdapter.setCanRequest(false)
        eventsAdapter.clearItems()
        if (withdrawals.isEmpty()) {
            events_empty.setSpannedText(Bindings.BString.withdrawEventsEmptyString(UserPreferences.user.getUser()))
            events_empty.show()
            events_list.hide()
        } else {
            events_empty.hide()
            events_list.show()
            eventsAdapter.addItems(withdrawals)
            onPage(withdrawals)
        }
    }

    /**
     * A null or failed response shows the retry row of the list.
     */
    private fun onLoadMoreWithdrawals(response: Response<WithdrawalResponseDto>?) {
        eventsAdapter.setInRequest(false)
        val withdrawals = response?.body()?.data
        if (response?.isSuccessful == true && withdrawals != null) {
            eventsAdapter.addItems(withdrawals)
            onPage(withdrawals)
        } else {
            eventsAdapter.loadMoreConnectionFails()
        }
    }

    /**
     * Only a full page can have more after it: the next one starts before its last withdrawal.
     * The check waits 100 ms so the added rows are laid out first.
     */
    private fun onPage(withdrawals: List<WithdrawalDto>) {
        before = withdrawals.lastOrNull()?.id?.toInt()
        val full = withdrawals.size >= PAGE_SIZE
        eventsAdapter.setCanRequest(full)
        if (full) {
            events_list.postDelayed({
                eventsAdapter.checkNeedUpdate()
            }, 100)
        }
    }

    /**
     * The balance and the minimum are the stored ones; the balance is in hundredths and the
     * minimum in whole currency, e.g. 15000 reaches "100.0". Below it, the info text is shown.
     */
    private fun withdraw() {
        val user = UserPreferences.user.getUser()
        val minSum = UserPreferences.minSum.getString()?.toDoubleOrNull() ?: 0.0
        if (user == null || (user.balance ?: 0L) / 100.0 < minSum) {
            alert {
                message = Bindings.BString.infoTextWithdraw(minSum.toInt().toString()).replace("##", "").spannedText()
                okButton {}
            }.show()
            return
        }
        events_withdraw.isEnabled = false
        doAsync {
            val response = Network.createWithdrawal(WithdrawalRequest(user.psId))
            doOnUi {
                events_withdraw.isEnabled = true
                val body = with(Network) { response.checkedBody(requireContext()) } ?: return@doOnUi
                // The answer carries the balance left, which the next check reads.
                body.balance?.let {
                    user.balance = it
                    UserPreferences.user.putUser(user)
                }
                refreshData()
            }
        }
    }

    private fun takeCode(id: Long) = doAsync {
        val response = Network.takeWithdrawalCode(id)
        doOnUi {
            onCodeResponse(response)
        }
    }

    private fun activateCode(id: Long) = doAsync {
        val response = Network.activateWithdrawalCode(id)
        doOnUi {
            onCodeResponse(response)
        }
    }

    /**
     * The answer carries the changed withdrawal, which replaces the row with its id.
     */
    private fun onCodeResponse(response: Response<CodeResponseDto>?) {
        val withdrawal = with(Network) { response.checkedBody(requireContext()) }?.withdrawal ?: return
        val position = eventsAdapter.items.indexOfFirst { it.id == withdrawal.id }
        if (position >= 0) {
            eventsAdapter.updateItem(position, withdrawal)
        }
    }
}
