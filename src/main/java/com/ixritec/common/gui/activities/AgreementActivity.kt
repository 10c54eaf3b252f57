/*
 * Shows the agreement screen and records the user's answer. The agree button only becomes usable
 * once the checkbox is ticked. Tapping it sends acceptAgreement on a background task and stores
 * consent as true whatever the server replies. Back on the UI thread, success reports a metric,
 * returns RESULT_OK and closes. Failure logs the response, reports it, shows the error body or a
 * network message, and leaves the screen open for another try. Declining only reports a metric and
 * closes. The checkbox label is HTML built with the app name and two policy links, made clickable
 * by LinkMovementMethod.
 */
package com.ixritec.common.gui.activities

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.network.Network
import com.ixritec.common.util.appName
import com.ixritec.common.util.asString
import com.ixritec.common.util.getFromHtml
import com.ixritec.common.util.toast
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.preferences.Preferences

import timber.log.Timber

class AgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_agreement)
        // Consent is cleared on every create, so it stays false only if the user leaves without
        // ever tapping agree.
        Preferences.gdprConsent.putBoolean(false)

        with(findViewById<Button>(R.id.button_agree)) {
            // Starts disabled; only the checkbox listener and the post-request step turn it back
            // on.
            isEnabled = false
        }
        findViewById<Button>(R.id.button_agree).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                with(findViewById<Button>(R.id.button_agree)) {
                    // Disabled while the request runs so repeated taps cannot send it twice.
                    isEnabled = false
                }
                doAsync {
                    // A null response fails the isSuccessful check below and takes the error
                    // branch.
                    val response = Network.acceptAgreement()
                    // regardless of the result, agree
                    Preferences.gdprConsent.putBoolean(true)
                    doOnUi {
                        // Re-enabling follows the checkbox, so after a failure a still-ticked box
                        // lets the user retry at once.
                        findViewById<Button>(R.id.button_agree).isEnabled =
                            findViewById<CheckBox>(R.id.checkbox_agreement).isChecked
                        if (response?.isSuccessful == true) {
                            IxriTecUtil.reportEventMetric("agreement_accept")
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            Timber.e("error while accepting agreement, response: %s", response?.raw()?.toString())
                            IxriTecUtil.reportRequestErrorMetric("Agreement Error", response)
                            // Shows the server's error body text when present, otherwise the
                            // generic network error string.
                            toast(
                                response?.errorBody()?.string()
                                    ?: asString(R.string.volley_error_network)
                            )
                        }
                    }
                }
            }
        })

        findViewById<Button>(R.id.button_disagree).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                IxriTecUtil.reportEventMetric("Agreement Decline")
                // No setResult is called, so the caller receives RESULT_CANCELED, the Activity
                // default.
                finish()
            }

        })

        findViewById<CheckBox>(R.id.checkbox_agreement)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {


                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    with(findViewById<Button>(R.id.button_agree)) {
                        setEnabled(isChecked)
                    }
                }

            })

        // The string resource is formatted with the app name, then the privacy policy URL, then
        // the agreement URL.
        val text: String = asString(
            R.string.checkbox_agreement_text,
            appName(),
            "https://api.service.example/privacy-policy",
            "https://api.service.example/agreement"
        )
        findViewById<TextView>(R.id.checkbox_text).setText(getFromHtml(text))

        // Needed for the links in the HTML text to respond to taps.
        findViewById<TextView>(R.id.checkbox_text).setMovementMethod(LinkMovementMethod.getInstance())

        supportActionBar?.apply {
            title = asString(R.string.agreement_title)
            setDisplayHomeAsUpEnabled(true)
        }
    }

}
