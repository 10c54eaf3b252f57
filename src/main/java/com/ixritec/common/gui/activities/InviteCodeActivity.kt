/*
 * Asks the user for a referral code and passes it back to the caller as an activity result. A code
 * that is not blank is returned in the "refCode" extra with RESULT_OK. Cancel returns
 * RESULT_CANCELED with an empty Intent. The screen's flavor configurables are added to uifcs
 * before the layout is set. They are applied to the root view only after the listeners are
 * attached. The lifecycle overrides only log before calling super. onKey logs the key code without
 * consuming it.
 */
package com.ixritec.common.gui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.util.asString
import com.ixritec.common.util.IxriTecUtil

import timber.log.Timber

class InviteCodeActivity() : BaseActivity(), View.OnKeyListener {
    companion object {
        val TAG = InviteCodeActivity::class.java.name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before applyUifcs below, which works on what uifcs holds.
        uifcs.addAll(UIFlavorConfig.inviteCodeUifc)

        Timber.i(TAG, "onCreate")
        setContentView(R.layout.refcode_enter_dialog)
        findViewById<TextView>(R.id.refCodeTipLabel)!!.text = Bindings.BString.refcodeTipString()
        findViewById<Button>(R.id.refCodeBtn)!!.setOnClickListener(object : View.OnClickListener {


            override fun onClick(view: View?) {
                // Whitespace-only input counts as blank and shows an error while keeping the
                // screen open.
                if (findViewById<EditText>(R.id.refCode).text.toString().isBlank()) {
                    IxriTecUtil.showError(this@InviteCodeActivity, asString(R.string.refcode_not_valid_message))
                    return
                }
                // The code is returned as typed, untrimmed, so surrounding spaces reach the
                // caller.
                saveRefferal()
            }

        })
        findViewById<Button>(R.id.refCodeCancelBtn)!!.setOnClickListener(object : View.OnClickListener {


            override fun onClick(view: View?) {
                // An empty Intent, so the caller finds no "refCode" extra on cancel.
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }

        })
        // Configurables are applied only when the layout has this root view; otherwise they are
        // skipped silently.
        findViewById<View>(R.id.enter_code_root_rl)?.let {
            applyUifcs(this, it, savedInstanceState)
        }

    }

    private fun saveRefferal() {
        val data = Intent()
        // The extra key "refCode" is what the caller must read back in its result handling.
        data.putExtra("refCode", findViewById<EditText>(R.id.refCode).getEditableText().toString())

        setResult(RESULT_OK, data)
        finish()
    }

    override fun onStart() {
        Timber.i(TAG, "onStart")
        super.onStart()
    }

    override fun onStop() {
        Timber.i(TAG, "onStop")
        super.onStop()
    }

    override fun onDestroy() {
        Timber.i(TAG, "onDestroy")
        super.onDestroy()
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        Timber.d(TAG, "onKey? keyCode=$keyCode")

        // Returning false leaves the key event to the default handling.
        return false
    }
}
