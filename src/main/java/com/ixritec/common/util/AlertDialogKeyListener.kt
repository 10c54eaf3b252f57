/*
 * Adapts a lambda to Android's dialog key listener. Its Boolean result is returned unchanged: true
 * marks the key event as consumed, and false leaves it to the dialog.
 */
package com.ixritec.common.util

import android.content.DialogInterface
import android.view.KeyEvent

internal class AlertDialogKeyListener(private val function: (dialog: DialogInterface,
                                                             keyCode: Int,
                                                             event: KeyEvent) -> Boolean) :
    DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return function(dialog, keyCode, event)
    }

}
