/*
 * Plain ViewHolder that the adapter uses for placeholder rows.
 */
package com.ixritec.common.gui.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
