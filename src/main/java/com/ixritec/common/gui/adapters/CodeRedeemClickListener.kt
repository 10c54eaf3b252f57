/*
 * Asks the user to confirm a code redemption and, only on the positive answer, hands the clicked
 * view's id to the adapter; cancelling does nothing.
 */
package com.ixritec.common.gui.adapters

import android.content.Context
import android.view.View
import com.ixritec.common.R
import com.ixritec.common.util.asString
import com.ixritec.common.util.showDialog

class CodeRedeemClickListener(
    private val adapter: EventsAdapter,
    private val context: Context,
) : View.OnClickListener {

    override fun onClick(v: View) {
        context.showDialog(
            title = R.string.code_redeem_accept_title.asString(),
            message = R.string.code_redeem_accept.asString(),
            onNegativeClick = { },
            onPositiveClick = { adapter.confirmOnClick((v.tag as String).toLong()) },
        )
    }
}
