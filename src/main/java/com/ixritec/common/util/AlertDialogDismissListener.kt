/*
 * Adapts a Kotlin lambda to Android's dialog dismiss listener, passing the dialog straight
 * through.
 */
package com.ixritec.common.util

import android.content.DialogInterface

internal class AlertDialogDismissListener(private val function: (dialog: DialogInterface) -> Unit) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) = function(dialog)
}
