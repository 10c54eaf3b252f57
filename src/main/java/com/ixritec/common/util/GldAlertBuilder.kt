package com.ixritec.common.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.ixritec.common.R

/**
 * Collects what an `alert { }` block sets and builds the dialog on show(). A null theme uses the
 * context's default dialog theme.
 */
class GldAlertBuilder(private val ctx: Context, theme: Int? = null) {

    private val builder: AlertDialog.Builder =
        if (theme != null) AlertDialog.Builder(ctx, theme) else AlertDialog.Builder(ctx)

    var message: CharSequence? = null

    /**
     * Shown in place of the standard message area, below any message.
     */
    var customView: View? = null

    /**
     * Runs once the dialog is on screen, when its buttons exist.
     */
    var onShow: ((AlertDialog) -> Unit)? = null

    fun setMessageResource(@StringRes messageRes: Int) {
        message = ctx.getString(messageRes)
    }

    fun positiveButton(@StringRes buttonTextRes: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextRes) { dialog, _ -> onClicked(dialog) }
    }

    fun okButton(onClicked: (dialog: DialogInterface) -> Unit) = positiveButton(R.string.ok, onClicked)

    fun cancelButton(onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(R.string.cancel) { dialog, _ -> onClicked(dialog) }
    }

    fun onShowDialog(handler: (AlertDialog) -> Unit) {
        onShow = handler
    }

    /**
     * Inflates with the dialog's themed context, so the view is styled like the dialog.
     */
    fun inflateLayout(@LayoutRes layoutRes: Int): View =
        LayoutInflater.from(builder.context).inflate(layoutRes, null)

    fun show(): AlertDialog {
        message?.let { builder.setMessage(it) }
        customView?.let { builder.setView(it) }
        val dialog = builder.create()
        onShow?.let { handler -> dialog.setOnShowListener { handler(dialog) } }
        dialog.show()
        return dialog
    }
}
