/*
 * Shows a paged list of events loaded from the network, with swipe-to-refresh and load-more.
 * refreshData asks for the first page with a null cursor, and onRefreshHistory either replaces the
 * list or shows the empty view. The adapter's load-more listener asks for the page after the
 * stored `before` cursor, and onLoadMoreHistory appends it. Both handlers store the response's
 * `next` in `before`, and a null `next` stops further requests. Requests run inside doAsync, and
 * their results are handled inside doOnUi.
 */
package com.ixritec.common.gui.fragments

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.gui.base.BaseRecyclerAdapter
import com.ixritec.common.gui.base.BaseRecyclerAdapter.AdapterState
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.EventDto
import com.ixritec.common.network.models.EventsResponseDto
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.asDrawable
import com.ixritec.common.util.asString
import com.ixritec.common.util.hide
import com.ixritec.common.util.show
import com.ixritec.common.util.models.UserProfile

import java.util.Date

import kotlinx.android.synthetic.main.fragment_history.*
import kotlinx.android.synthetic.main.fragment_history.view.*

import retrofit2.Response

class HistoryFragment : BaseFragment(
    R.layout.fragment_history,
    asString(R.string.events_history)
) {
    companion object {
        const val TAG = "HISTORY"
    }

    /**
     * Kept as a field so the same listener is registered on the swipe layout; a pull re-runs the
     * first-page request.
     */
    private val onRefreshListener =
        SwipeRefreshLayout.OnRefreshListener {
            refreshData()
        }

    private var userProfile: UserProfile? = null

    /**
     * Widgets are reached through `view.` here. The adapter starts in the progress state with
     * requests allowed, and swipe-to-refresh stays off until a refresh succeeds.
     */
    override fun initUI(view: View, savedInstanceState: Bundle?) {
        userProfile = UserProfile.loadFromSettings()
        view.history_rv.layoutManager = LinearLayoutManager(view.context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // Converts 8 dp to pixels for the gap, e.g. 16 px at density 2.0, truncated by toInt.
        view.history_rv.addItemDecoration(
            VerticalSpaceItemDecoration(
                verticalSpaceHeight = (8 * view.resources.displayMetrics.density).toInt()
            )
        )
        view.history_rv.adapter = newsAdapter
        newsAdapter.state = AdapterState.PROGRESS
        newsAdapter.setCanRequest(true)
        // Requests the page older than `before`, then passes the response, which may be null, to
        // onLoadMoreHistory inside doOnUi.
        newsAdapter.setLoadMoreListener {
            doAsync {
                val response = Network.getEvents(before)
                doOnUi {
                    onLoadMoreHistory(response)
                }
            }
        }
        view.history_srl.setOnRefreshListener(onRefreshListener)
        view.history_srl.isEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first page is requested only after the view exists, since refreshData touches
        // history_srl directly.
        refreshData()
    }

    private val newsAdapter = NewsAdapter()
    /**
     * Paging cursor copied from the last response's `next`; it is null before the first page and
     * after the last one.
     */
    private var before: Long? = null
    /**
     * On success the page is appended and the cursor moves forward; an empty or null data list
     * turns further requests off. On a failed or null response, setCanRequest is not called, and
     * the adapter is told the connection failed.
     */
    fun onLoadMoreHistory(response: Response<EventsResponseDto>?) {
        if (response?.isSuccessful == true) {
            newsAdapter.setInRequest(false)
            val eventsResponse = response.body()!!
            if (!eventsResponse.data.isNullOrEmpty()) {
                newsAdapter.addItems(eventsResponse.data!!)
                before = eventsResponse.next
                if (before == null) {
                    newsAdapter.setCanRequest(false)
                } else {
                    checkNeedLoadMore()
                }
            } else {
                newsAdapter.setCanRequest(false)
            }
        } else {
            newsAdapter.setInRequest(false)
            newsAdapter.loadMoreConnectionFails()
        }
    }

    /**
     * Posting with a 100 ms delay on the list lets the appended rows lay out before the adapter
     * checks whether more screens should load.
     */
    private fun checkNeedLoadMore() {
        //проверяем нужно ли подгрузить еще экранов
        history_rv.postDelayed({
            newsAdapter.checkNeedUpdate()
        }, 100)
    }

    /**
     * Success turns paging and swipe-to-refresh back on and sets the items state. Failure turns
     * both off and shows the connection-failed state.
     */
    private fun onRefreshHistory(response: Response<EventsResponseDto>?) {
        if (response?.isSuccessful == true) {
            newsAdapter.setCanRequest(true)
            history_srl.isRefreshing = false
            history_srl.isEnabled = true
            newsAdapter.state = AdapterState.ITEMS
            val eventsResponse = response.body()!!
            val events = eventsResponse.data!!
            // The empty view appears when the server returns no events; a refresh replaces the
            // items the adapter held.
            if (events.isEmpty()) {
                empty_tv.show()
                // The icon goes only on the left side; when AppConfig.isWhiteApp is true, the
                // black variant is used.
                empty_tv.setCompoundDrawablesWithIntrinsicBounds(
                    if (AppConfig.isWhiteApp)
                        R.drawable.ic_empty_black.asDrawable()
                    else
                        R.drawable.ic_empty.asDrawable(), null, null, null
                )
                history_rv.hide()
            } else {
                empty_tv.hide()
                history_rv.show()
                newsAdapter.clearItems()
                newsAdapter.addItems(events)
                before = eventsResponse.next
                if (before == null) {
                    newsAdapter.setCanRequest(false)
                } else {
                    checkNeedLoadMore()
                }
            }
        } else {
            newsAdapter.setCanRequest(false)
            history_srl.isRefreshing = false
            history_srl.isEnabled = false
            newsAdapter.state = AdapterState.CONNECTION_FAILED
        }
    }

    /**
     * Turned off while the request runs, so a second pull cannot start; only a successful
     * onRefreshHistory turns it back on.
     */
    private fun refreshData() {
        history_srl.isEnabled = false
        doAsync {
            val response = Network.getEvents(null)
            doOnUi {
                onRefreshHistory(response)
            }
        }
    }

    internal inner class NewsAdapter : BaseRecyclerAdapter<EventDto, EventViewHolder>() {
        override fun getViewType(position: Int): Int = 0
        override fun bindHolder(holder: EventViewHolder, position: Int) {
            holder.data = getItem(position)
        }

        /**
         * Inflated with a null parent, so the root layout params in item_history are not applied
         * against the list.
         */
        override fun prepareViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder =
            EventViewHolder(
                View.inflate(
                    parent.context,
                    R.layout.item_history,
                    null
                )
            )
    }

    /**
     * Only the bottom offset is set, so the last row also gets the gap and the first row has none
     * above it.
     */
    private class VerticalSpaceItemDecoration(private val verticalSpaceHeight: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.bottom = verticalSpaceHeight
        }

    }

    internal inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assigning fills the three text views: the message, createTime formatted with the shared
         * date format, and the count in parentheses only from 2 upward, e.g. 3 shows "(3)" and 1
         * shows empty text.
         */
        var data: EventDto? = null
            set(value) {
                field = value
                messageTextView.text = value!!.message
                dateTextView.text =
                    IxriTecUtil.DATE_FORMAT.format(Date(value.createTime))
                countTextView.text = "(${value.count})"
                if (value.count < 2) {
                    countTextView.text = ""
                } else {
                    countTextView.text = "(${value.count})"
                }
            }
        private val messageTextView: TextView = itemView.findViewById<View>(R.id.message_text_view) as TextView
        private val dateTextView: TextView = itemView.findViewById<View>(R.id.date_text_view) as TextView
        private val countTextView: TextView = itemView.findViewById<View>(R.id.count_text_view) as TextView

    }

}
