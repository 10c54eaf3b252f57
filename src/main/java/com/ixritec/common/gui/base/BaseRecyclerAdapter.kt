/*
 * Shows either a list of models with an optional trailing load-more row, or one full-list
 * placeholder row for progress, connection failure or an empty list. Subclasses supply item view
 * types, holders and binding, and the base class handles placeholder and spinner positions itself.
 * Scrolling the attached RecyclerView calls checkNeedUpdate, which fires the LoadMoreListener when
 * the last visible row is near the end. Callers must clear inRequest through setInRequest after
 * each load and toggle canRequest to show or hide the spinner row. updateTo reconciles the list
 * with a new one in three passes: removals, additions, then moves.
 */
package com.ixritec.common.gui.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.gui.holder.ProgressItemHolder
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asDrawable
import com.ixritec.common.util.tint
import kotlin.math.abs

/**
 * The adapter is typed to the generic ViewHolder so placeholder and spinner holders can share it
 * with the subclass's VH holders, which bindHolder receives through an unchecked cast.
 */
abstract class BaseRecyclerAdapter<M, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is returned for every position while the adapter is in that state; ITEMS's 0 is
     * never used, because in that state getItemViewType asks getViewType instead.
     */
    enum class AdapterState(var viewType: Int) {
        PROGRESS(MAIN_SPINNER_VIEW_TYPE),
        CONNECTION_FAILED(CONNECTION_FAILED_TYPE),
        EMPTY_VIEW(EMPTY_VIEW_TYPE),
        ITEMS(0)
    }

    /**
     * Applied only when a spinner row view is inflated, so a later change affects only newly
     * created spinner holders.
     */
    private var progressVisibility: Int = View.VISIBLE
    /**
     * When true, the adapter reports one extra row at index items.size, the load-more spinner,
     * unless canInline is set.
     */
    private var canRequest: Boolean = false
    /**
     * Selects whether the spinner row binds as a connection failure or as progress.
     */
    private var loadMoreConnectionFailed = false
    private var loadMoreListener: LoadMoreListener? = null
    private var attachedRecycler: RecyclerView? = null
    /**
     * Set to true just before loadMore runs and cleared only by setInRequest, so no further load
     * fires until the caller resets it.
     */
    private var inRequest: Boolean = false
    /**
     * When true, position items.size is passed to getViewType instead of becoming the spinner, so
     * the subclass must handle that extra position.
     */
    private var canInline: Boolean = false
    var items: ArrayList<M> = ArrayList()
    /**
     * A full notify is needed because a state change alters the item count and every view type at
     * once.
     */
    var state: AdapterState = AdapterState.ITEMS
        set(v) {
            field = v
            notifyDataSetChanged()
        }

    fun interface LoadMoreListener {
        fun loadMore()
    }

    fun setProgressViewVisibility(progressVisibility: Int) {
        this.progressVisibility = progressVisibility
    }

    fun setCanInline(canInline: Boolean) {
        this.canInline = canInline
    }

    protected abstract fun bindHolder(holder: VH, position: Int)

    protected abstract fun getViewType(position: Int): Int

    protected abstract fun prepareViewHolder(parent: ViewGroup, viewType: Int): VH

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecycler = recyclerView

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Movement in either vertical direction triggers the check.
                if (abs(dy) > 0) {
                    checkNeedUpdate()
                }
            }

        })
    }

    /**
     * Matches with equals and returns -1 when the model is absent.
     */
    protected fun getPosition(data: M): Int {
        return items.indexOf(data)
    }

    fun clearItems() {
        this.items.clear()
        notifyDataSetChanged()
    }

    fun addItem(data: M) {
        val position = items.size
        this.items.add(position, data)
        notifyItemInserted(position)
    }

    fun addItems(data: List<M>) {
        val itemsSize = items.size
        this.items.addAll(data)
        this.notifyItemRangeInserted(itemsSize, data.size)
    }

    fun addItems(pos: Int, data: List<M>) {
        this.items.addAll(pos, data)
        this.notifyItemRangeInserted(pos, data.size)
    }

    fun getItem(position: Int): M {
        return items[position]
    }

    private fun removeItem(position: Int): M {
        val model = items.removeAt(position)
        notifyItemRemoved(position)
        return model
    }

    fun addItem(position: Int, model: M) {
        items.add(position, model)
        notifyItemInserted(position)
    }

    private fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = items.removeAt(fromPosition)
        items.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }

    fun updateItem(position: Int, newItem: M) {
        items[position] = newItem
        notifyItemChanged(position)
    }

    /**
     * Replaces the first element equal to newItem, swapping in the new instance while equality
     * still holds; nothing happens when no element matches.
     */
    fun updateItem(newItem: M) {
        val size = items.size
        for (i in 0 until size) {
            if (items[i] != null && items[i] == newItem) {
                items[i] = newItem
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Example: items [A,B,C], models [C,D,A]. Removal gives [A,C]; addition inserts D at 1, giving
     * [A,D,C]; the move pass, running from the end, moves A to 2 and then D to 1, giving [C,D,A].
     */
    fun updateTo(models: List<M>) {
        applyAndAnimateRemovals(models)
        applyAndAnimateAdditions(models)
        applyAndAnimateChanges(models)
    }

    private fun applyAndAnimateRemovals(newModels: List<M>) {
        // Iterates backwards so removing index i does not shift the indices still to be checked.
        for (i in items.size - 1 downTo 0) {
            if (!newModels.contains(items[i])) {
                removeItem(i)
            }
        }
    }

    /**
     * Each missing model is inserted at its index in the new list; by index i, all earlier new
     * models are already present, so the insert position never exceeds the current size.
     */
    private fun applyAndAnimateAdditions(newModels: List<M>) {
        val count = newModels.size
        for (i in 0 until count) {
            val model = newModels[i]
            if (!items.contains(model)) {
                addItem(i, model)
            }
        }
    }

    private fun applyAndAnimateChanges(newModels: List<M>) {
        // Walks from the end, moving each model to its target index so that later positions settle
        // first.
        for (i in newModels.size - 1 downTo 0) {
            val model = newModels[i]
            if (items.indexOf(model) >= 0) {
                val fromPosition = items.indexOf(model)
                if (fromPosition != i) {
                    moveItem(fromPosition, i)
                }
            }
        }
    }

    /**
     * Rebinds the spinner row at index items.size to show progress; this happens only when
     * canRequest is true, because otherwise that row does not exist.
     */
    fun loadMoreConnectionRestore() {
        loadMoreConnectionFailed = false
        if (canRequest) {
            notifyItemChanged(items.size)
        }
    }

    fun loadMoreConnectionFails() {
        loadMoreConnectionFailed = true
        if (canRequest) {
            notifyItemChanged(items.size)
        }
    }

    /**
     * The else branch covers ITEMS, which onCreateViewHolder never passes here.
     */
    private fun getHolderByMode(parent: ViewGroup, mode: AdapterState): RecyclerView.ViewHolder {
        lateinit var holder: RecyclerView.ViewHolder
        when (mode) {
            AdapterState.PROGRESS -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.progress_view_layout, parent, false)
                holder = BaseViewHolder(view)
            }
            AdapterState.CONNECTION_FAILED -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.connection_failed_layout, parent, false)
                holder = BaseViewHolder(view)
            }
            AdapterState.EMPTY_VIEW -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.empty_layout, parent, false)
                holder = BaseViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.connection_failed_layout, parent, false)
                holder = BaseViewHolder(view)
            }
        }
        return holder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // In placeholder states, the holder is chosen by state rather than by viewType.
        if (state != AdapterState.ITEMS) {
            holder = getHolderByMode(parent, state)
        } else {
            if (viewType == SPINNER_VIEW_TYPE) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.progressbar_item, parent, false)
                view.visibility = progressVisibility
                holder = ProgressItemHolder(view)

                // Retry clears the failure flag and checks again; a load still fires only if
                // inRequest was reset.
                holder.retryLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        loadMoreConnectionRestore()
                        checkNeedUpdate()
                    }
                })
            } else {
                holder = prepareViewHolder(parent, viewType)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (state != AdapterState.ITEMS) {
            // The empty-layout icon is chosen by AppConfig.isWhiteApp; the view id comes from a
            // different R class than the layouts.
            if (holder is BaseViewHolder && holder.itemView.findViewById<View>(com.ixritec.android.wt.R.id.empty_tv) != null) {
                holder.itemView.findViewById<TextView>(com.ixritec.android.wt.R.id.empty_tv)
                        .setCompoundDrawablesWithIntrinsicBounds((if (AppConfig.isWhiteApp) R.drawable.ic_empty_black else R.drawable.ic_empty).asDrawable(), null, null, null)
            }
            // The info icon and text are coloured black or white by the same flag.
            if (holder is BaseViewHolder && holder.itemView.findViewById<View>(R.id.info_tv) != null) {
                val imageView = holder.itemView.findViewById<ImageView>(R.id.info_iv)
                val textView = holder.itemView.findViewById<TextView>(R.id.info_tv)
                val color = if (AppConfig.isWhiteApp) android.R.color.black else android.R.color.white
                imageView.tint(color)
                textView.setTextColor(asColor(color))
            }

        } else {
            if (getItemViewType(position) == SPINNER_VIEW_TYPE) {
                if (loadMoreConnectionFailed) {
                    (holder as ProgressItemHolder).showConnectionFail()
                } else {
                    (holder as ProgressItemHolder).showProgress()
                }
            } else {
                // Positions reaching this line are those the subclass typed through getViewType,
                // so the holder came from prepareViewHolder.
                bindHolder(holder as VH, position)
            }
        }
    }

    /**
     * Counts models only and excludes the spinner or placeholder row, unlike getItemCount.
     */
    fun getRealItemCount() = items.size

    fun checkNeedUpdate() {
        // Requires the adapter to be attached; otherwise !! throws. Only a LinearLayoutManager or
        // one of its subclasses is checked.
        val layoutManager = attachedRecycler!!.layoutManager
        if (layoutManager is LinearLayoutManager) {
            val lastVisibleElement = layoutManager.findLastVisibleItemPosition()
            // Example: with 20 items and canRequest set, itemCount is 21, so a load fires once the
            // last visible position reaches 19.
            if (lastVisibleElement >= itemCount - 2 && canRequest && !inRequest) {
                loadMoreListener?.apply {
                    inRequest = true
                    loadMore()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Placeholder states always show exactly one row.
        return if (state != AdapterState.ITEMS) {
            1
        } else {
            items.size + (if (canRequest) 1 else 0)
        }
    }

    override fun getItemViewType(position: Int): Int {

        return if (state != AdapterState.ITEMS) {
            state.viewType
        } else {
            // Example: with 10 items, position 10 is the spinner row; getItemCount only includes
            // that position when canRequest is set.
            if (position == items.size && !canInline) {
                SPINNER_VIEW_TYPE
            } else {
                getViewType(position)
            }
        }
    }

    /**
     * Notifies only on an actual change, inserting or removing the spinner row at index
     * items.size.
     */
    fun setCanRequest(canRequest: Boolean) {
        val differ = this.canRequest != canRequest
        this.canRequest = canRequest
        if (!differ) {
            return
        }

        if (!canRequest)
            notifyItemRemoved(items.size)
        else
            notifyItemInserted(items.size)
    }

    fun setInRequest(inRequest: Boolean) {
        this.inRequest = inRequest
    }

    fun setLoadMoreListener(loadMoreListener: LoadMoreListener?) {
        this.loadMoreListener = loadMoreListener
    }

    /**
     * Ids equal positions, so an item's id changes whenever it moves.
     */
    override fun getItemId(postition: Int): Long {
        return postition.toLong()
    }

    fun setErrorMessage(@StringRes message: Int) {

    }

    fun setErrorMessage(message: String) {

    }

    /**
     * A subclass view type equal to 42 would be treated as the spinner row while in the ITEMS
     * state.
     */
    companion object {
        private const val CONNECTION_FAILED_TYPE = 40
        private const val EMPTY_VIEW_TYPE = 41
        private const val SPINNER_VIEW_TYPE = 42
        private const val MAIN_SPINNER_VIEW_TYPE = 43
    }
}
