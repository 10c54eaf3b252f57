package com.ixritec.common.gui.adapters

import androidx.fragment.app.FragmentActivity

import com.ixritec.common.R
import com.ixritec.common.gui.fragments.AccountFragment

/**
 * The redeem dialog's way to the account screen, where the payout's account can be changed. The
 * listener's context must be the activity that holds R.id.container.
 */
class RedeemPayoutAcceptAction(private val listener: RedeemPayoutClickListener) : () -> Unit {

    override fun invoke() {
        (listener.context as FragmentActivity).supportFragmentManager.beginTransaction()
            .replace(R.id.container, AccountFragment())
            .addToBackStack("ACCOUNT")
            .commit()
    }
}
