/*
 * Feeds a ListView-style widget with offerwall rows that each show a name and a readiness state.
 * getView inflates a row only when no recycled view is offered, then fills either one through
 * setupView. Data set observers are ignored, so setOfferwalls swaps the list without notifying
 * anyone, and the widget sees the new items only when it next asks for the count and the views.
 */
package com.ixritec.common.gui.adapters

import android.content.Context
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.ProgressBar
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.util.asColor

class OfferwallAdapter(private val context: Context, private var offerwalls: List<OfferwallData>) : ListAdapter {

    fun setOfferwalls(offerwalls: List<OfferwallData>){
        this.offerwalls = offerwalls
    }

    override fun getCount(): Int = offerwalls.size

    override fun isEmpty(): Boolean = offerwalls.isEmpty()

    override fun areAllItemsEnabled(): Boolean = true

    /**
     * Returns the row's name, not its OfferwallData, so callers get a String? here.
     */
    override fun getItem(position: Int): Any? = offerwalls[position].name

    /**
     * The id is just the position, so after setOfferwalls a different offerwall can carry the same
     * id.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun isEnabled(position: Int): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val data = offerwalls[position]
        when(convertView){
            null -> {
                val newView =
                    LayoutInflater.from(context).inflate(R.layout.offerwall_list_item, parent, false)
                setupView(newView, data)
                return newView
            }
            else -> {
                setupView(convertView, data)
                return convertView
            }
        }
    }

    private fun setupView(view: View, offerwallData: OfferwallData) {
        val pb = view.findViewById(R.id.pb_offerwall) as ProgressBar
        // An inactive offerwall shows the spinner and is drawn in the background-alter colour; an
        // active one hides the spinner and uses the text-alter colour.
        pb.visibility = if(offerwallData.isActive) View.GONE else View.VISIBLE

        val tvOwName = view.findViewById(R.id.tv_offerwall_name) as TextView
        tvOwName.text = offerwallData.name
        tvOwName.setTextColor(
            (if (offerwallData.isActive) R.color.textAlterColor else R.color.backgroundAlterColor).asColor()
        )
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        // data set observers are not tracked
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        // data set observers are not tracked
    }

    override fun getViewTypeCount(): Int = 1

    override fun getItemViewType(position: Int): Int = 0

    override fun hasStableIds(): Boolean = true

    class OfferwallData(var name: String?, var isActive: Boolean)
}
