/*
 * Handles a payout click by finding the first adapter item in READY state, building its message
 * through Bindings, and showing a dialog whose positive button runs the adapter's receiveOnClick
 * and whose negative button runs RedeemPayoutAcceptAction built with this listener.
 */
package com.ixritec.common.gui.adapters

import android.content.Context
import android.view.View
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.network.models.withdrawal.WithdrawalStateDto
import com.ixritec.common.util.asString
import com.ixritec.common.util.showDialog

class RedeemPayoutClickListener(
    private val adapter: EventsAdapter,
    val context: Context,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // When no item is READY, the click is silently ignored.
        val item = adapter.items.find { it.state == WithdrawalStateDto.READY } ?: return
        // A null message from the binding also skips the dialog.
        val message = Bindings.BString.redeemPayoutString(item) ?: return
        val title = R.string.redeem_payout_accept.asString()
        context.showDialog(
            message = message,
            title = title,
            negativeCaption = R.string.go_to_account_screen.asString(),
            onNegativeClick = RedeemPayoutAcceptAction(this),
            onPositiveClick = adapter.receiveOnClick,
        )
    }
}
