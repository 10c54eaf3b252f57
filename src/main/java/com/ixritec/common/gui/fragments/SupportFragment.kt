/*
 * Builds the help screen. A support button mails the stored "id" value and the text typed in the
 * logcat field to the support address. Other buttons and links open info dialogs or swap the
 * container for history or terms pages. The "conf" preferences are opened in onAttach and read
 * only inside the mail button's click handler. The agreement and privacy links, and the codes
 * button, are set up only when their flags are true.
 */
package com.ixritec.common.gui.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.config.Bindings
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.util.MailUtil
import com.ixritec.common.util.asString
import com.ixritec.common.util.show
import com.ixritec.common.util.shortCurrencyTextStr
import com.ixritec.common.util.withArgs
import com.ixritec.common.util.preferences.Preferences

class SupportFragment : BaseFragment(R.layout.help, asString(R.string.menu_help_label)) {

    /**
     * Assigned in onAttach, which the fragment lifecycle runs before the view is built, so the
     * mail click handler can read it.
     */
    private lateinit var settings: SharedPreferences

    override fun initUI(view: View, savedInstanceState: Bundle?) {
        uifcs += UIFlavorConfig.helpUifc

        view.findViewById<Button>(R.id.help_btn).setOnClickListener {
            // The id falls back to "" when it was never stored. The field text is read at click
            // time, so edits made after the screen opened are included.
            MailUtil.sendEmailToSupport(
                view.context,
                settings.getString("id", ""),
                view.findViewById<AppCompatEditText>(R.id.logcat_et).text.toString(),
                asString(R.string.support_email),
                false
            )
        }

        // Both legal links are only shown and wired up when this preference is true.
        if (Preferences.agreementAvailable.getBoolean()) {
            view.findViewById<TextView>(R.id.agreement_link_tv).apply {
                show()
                setOnClickListener {
                    with(parentFragmentManager.beginTransaction()) {
                        // A fresh UserTermsFragment is built on each tap. The "IS_PRIVACY" literal
                        // must match UserTermsFragment.IS_PRIVACY, which that fragment reads with
                        // false as the default.
                        replace(
                            R.id.container, UserTermsFragment::class.java.getConstructor().newInstance().withArgs(
                                "IS_PRIVACY" to false
                            )
                        )
                        // Added to the back stack so Back returns to this screen instead of
                        // leaving it.
                        addToBackStack(UserTermsFragment.TAG)
                        commit()
                    }
                }
            }
            view.findViewById<TextView>(R.id.privacy_policy_lint_tv).apply {
                show()
                setOnClickListener {
                    with(parentFragmentManager.beginTransaction()) {
                        replace(
                            R.id.container, UserTermsFragment::class.java.getConstructor().newInstance().withArgs(
                                "IS_PRIVACY" to true
                            )
                        )
                        addToBackStack(UserTermsFragment.TAG)
                        commit()
                    }
                }
            }
        }
        // One format string serves both missing-reward buttons: here it is filled with the short
        // currency text, and below with the code label.
        val missingRewardFormat = asString(R.string.didnt_get_coins)
        view.findViewById<Button>(R.id.didnt_get_coins_btn).run {
            text =
                String.format(
                    missingRewardFormat,
                    shortCurrencyTextStr()
                )
            setOnClickListener { showInfoDialog(Bindings.BString.didntGetCoinsTextString()) }
        }
        view.findViewById<Button>(R.id.events_btn).setOnClickListener {
            with(parentFragmentManager.beginTransaction()) {
                replace(R.id.container, HistoryFragment::class.java.getConstructor().newInstance())
                addToBackStack("HISTORY")
                commit()
            }
        }
        // The codes button is only filled in, shown and wired when AppConfig.hasCodesWithdrawal is
        // true.
        if (AppConfig.hasCodesWithdrawal) view.findViewById<Button>(R.id.didnt_get_codes_btn).run {
            text =
                String.format(missingRewardFormat, asString(R.string.code_label))
            show()
            setOnClickListener {
                showInfoDialog(asString(R.string.didnt_get_code_msg))
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Private-mode preferences file named "conf"; any code in the app opening the same name
        // sees the same values.
        settings = context.getSharedPreferences("conf", Context.MODE_PRIVATE)
    }

    private fun showInfoDialog(message: String) {
        AlertDialog.Builder(context).run {
            // Empty title, so the dialog shows just the message and an OK button that only
            // dismisses it.
            setTitle("")
            setMessage(message)
            setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            show()
        }
    }

    companion object {
        const val TAG = "SUPPORT"
    }
}
