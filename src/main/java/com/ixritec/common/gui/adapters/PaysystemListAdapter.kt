/*
 * Shows payment systems in a spinner-like widget, with one row style for the selected item and
 * another for the dropdown. Each row is inflated fresh, passed to the flavour UI configurators
 * from UIFlavorConfig, and then filled with the title and the minimum payment. The lookup helpers
 * map ids back to items or positions.
 */
package com.ixritec.common.gui.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.network.models.profile.PaySystemDto

class PaysystemListAdapter(val context: Activity): ArrayAdapter<PaySystemDto>(context, R.layout.paysystem_card) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // convertView is never reused, so each call inflates a new row.
        val rowView = inflater.inflate(R.layout.paysystem_card, parent, false)
        val viewName = rowView.findViewById(R.id.paysystemName) as TextView
        val viewValue = rowView.findViewById(R.id.paysystemValue) as TextView
        UIFlavorConfig.paysystemItemUifc.forEach {
           // Each configurator here receives the parent before it is applied; the dropdown path
           // does not call putAdditionalParams.
           it.putAdditionalParams(listOf(parent))
            it.applyFlavorUiConfig(context, rowView, null)
        }
        // The title must not be null here. A title such as "Card (USD)" is shown on two lines as
        // "Card" and "(USD)", and the minimum sum is rounded to a whole number, so 99.6 shows as
        // 100.
        getItem(position)?.let { item ->
            viewName.text = item.title!!.replace(" (", "\n(")
            viewValue.text = String.format("%.0f", item.minPaymentSumInCurrency)
        }

        return rowView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.paysystem_card, parent, false)
        rowView.setBackgroundResource(R.color.backgroundMainColor)
        val viewName = rowView.findViewById(R.id.paysystemName) as TextView
        val viewValue = rowView.findViewById(R.id.paysystemValue) as TextView
        UIFlavorConfig.paysystemDropdownUifc.forEach {
            it.applyFlavorUiConfig(context, rowView, null)
        }

        getItem(position)?.let { item ->
            viewName.text = item.title
            viewValue.text = String.format("%.0f", item.minPaymentSumInCurrency)
        }

        return rowView
    }

    override fun getItemId(position: Int): Long {
        // A null item gets the id -1.
        return getItem(position)?.id ?: -1L
    }

    /**
     * Scans the items in order and returns the first one with a matching id, or null if there is
     * none; a null entry would throw at the !!.
     */
    fun findItemById(id: Long): PaySystemDto? {
        for (i in 0 until count) {
            val item = getItem(i)!!
            if (item.id == id) {
                return item
            }
        }

        return null
    }

    /**
     * Runs the same scan as findItemById but returns the index, or -1 when no item has the id.
     */
    fun findPositionById(id: Long): Int {
        for (i in 0 until count) {
            val item = getItem(i)!!
            if (item.id == id) {
                return i
            }
        }

        return -1
    }
}
