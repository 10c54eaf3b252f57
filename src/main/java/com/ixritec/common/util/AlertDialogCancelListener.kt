/*
 * Adapts a Kotlin lambda to Android's dialog cancel listener, passing the dialog straight through.
 */
package com.ixritec.common.util

import android.content.DialogInterface

internal class AlertDialogCancelListener(private val function: (dialog: DialogInterface) -> Unit) :
    DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) = function(dialog)
}
