/*
 * Keeps a list row that shows either a loading spinner or a retry panel. Callers invoke
 * showProgress while a page loads and showConnectionFail when loading fails. Each call hides the
 * other view, so only one of the two is visible at a time.
 */
package com.ixritec.common.gui.holder

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixritec.common.config.AppConfig
import com.ixritec.common.util.asColor
import com.ixritec.common.util.hide
import com.ixritec.common.util.show
import com.tapr.R

class ProgressItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
    var retryLayout: LinearLayout = itemView.findViewById(com.ixritec.common.R.id.retry_layout)

    fun showProgress() {
        with(progressBar) {
            isIndeterminate = true
            show()
        }
        retryLayout.hide()
    }

    fun showConnectionFail() {
        progressBar.hide()
        retryLayout.show()

        // The info text color is chosen to contrast with the app variant: black on the white app,
        // white otherwise. The resource id is resolved with asColor before it is applied.
        val color = if (AppConfig.isWhiteApp) android.R.color.black else android.R.color.white
        itemView.findViewById<TextView>(com.ixritec.common.R.id.info_tv).setTextColor(color.asColor())
    }
}
