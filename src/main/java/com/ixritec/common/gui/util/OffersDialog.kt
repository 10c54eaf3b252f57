/*
 * Shows a themed dialog with an optional title and a list of offerwall entries, and reports the
 * tapped row's position to a registered listener. The constructor inflates the layout and binds an
 * adapter over the internal items list. setData copies new entries into that list and installs a
 * fresh adapter. The nested Builder stores title and cancel settings, then creates and configures
 * the dialog in build.
 */
package com.ixritec.common.gui.util

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.gui.adapters.OfferwallAdapter
import com.ixritec.common.gui.adapters.OfferwallAdapter.OfferwallData
import com.ixritec.common.util.hide
import com.ixritec.common.util.show

class OffersDialog : Dialog {

    private val items = mutableListOf<OfferwallData>()
    private val offersListView: ListView
    private var onItemClickListener: OnItemClickListener? = null

    private var dialogAdapter: OfferwallAdapter

    constructor(context: Context) : super(
        context,
        R.style.DialogTheme
    ) {
        setContentView(R.layout.dialog_offers)

        // findViewById only works after setContentView has inflated the layout.
        offersListView = findViewById(R.id.offers_lv)
        dialogAdapter = OfferwallAdapter(this.context, items)
        offersListView.adapter = dialogAdapter

        // The listener field is read at click time, so a listener set after construction still
        // receives the clicked position.
        offersListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                onItemClickListener?.apply { onClick(position) }
            }
        }
    }

    fun setTitle(title: String?) {
        val titleView = findViewById<TextView>(R.id.offers_title_tv)

        // A null title hides the title view instead of leaving it empty.
        if (title != null) {
            titleView.text = title
            titleView.show()
        } else {
            titleView.hide()
        }
    }

    fun setData(items: List<OfferwallData>?) {
        // Null leaves the current list and adapter unchanged, while an empty list clears them.
        if (items == null) {
            return
        }

        this.items.clear()
        this.items.addAll(items)

        // Each call binds a new adapter rather than notifying the existing one.
        dialogAdapter = OfferwallAdapter(context, items)
        offersListView.adapter = dialogAdapter
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onClick(which: Int)
    }

    class Builder {

        private var title: String? = null
        private var listener: OnItemClickListener? = null
        /**
         * Passed to setCanceledOnTouchOutside. It defaults to true, so a tap outside the dialog
         * closes it.
         */
        private var isCancelable: Boolean = true

        fun setTitle(title: String?) =
            apply { this.title = title }

        fun canceledOnTouchOutside(isCancelable: Boolean) =
            apply { this.isCancelable = isCancelable }

        /**
         * Applies the stored settings after constructing the dialog. The dialog is not shown here,
         * so the caller must call show.
         */
        fun build(context: Context): OffersDialog {
            val dialog = OffersDialog(context)

            dialog.setData(dialog.items)
            dialog.setTitle(title)
            dialog.setOnItemClickListener(listener)
            dialog.setCanceledOnTouchOutside(isCancelable)

            return dialog
        }

    }

}
