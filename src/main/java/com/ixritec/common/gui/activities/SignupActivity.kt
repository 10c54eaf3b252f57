/*
 * Shows the account screen. On first creation it places a new AccountFragment in the activity_help
 * container under the tag "BASE_ACCOUNT_FRAGMENT". The fragment is built through its public
 * no-argument constructor, and recreation keeps the restored fragment.
 */
package com.ixritec.common.gui.activities

import android.os.Bundle
import com.ixritec.common.R
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.gui.fragments.AccountFragment

class SignupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = AccountFragment::class.java.getConstructor().newInstance()
            transaction.replace(R.id.container, fragment, "BASE_ACCOUNT_FRAGMENT")
            transaction.commit()
        }
    }
}
