/*
 * Hosts SupportFragment in the activity_help container under the tag "SUPPORT". It adds the
 * fragment only on first creation, so a recreated activity keeps the restored one. The fragment is
 * built by reflection, so it needs a public no-argument constructor.
 */
package com.ixritec.common.gui.activities

import android.os.Bundle
import com.ixritec.common.R
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.gui.fragments.SupportFragment

class SupportActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = SupportFragment::class.java.getConstructor().newInstance()
            transaction.replace(R.id.container, fragment, "SUPPORT")
            transaction.commit()
        }
    }
}
