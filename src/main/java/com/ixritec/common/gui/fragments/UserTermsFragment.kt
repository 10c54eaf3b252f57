/*
 * Shows the agreement or the privacy policy page in a JavaScript-enabled WebView, choosing the URL
 * path and the title from the boolean IS_PRIVACY argument. Its WebViewClient keeps every
 * navigation inside the view, except mailto links, which are turned into a send intent for a mail
 * app.
 */
package com.ixritec.common.gui.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.MailTo
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.ixritec.common.R
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.util.asString
import java.lang.ref.WeakReference
import timber.log.Timber

class UserTermsFragment : BaseFragment(R.layout.agreement_fragment, null) {

    override fun initUI(view: View, savedInstanceState: Bundle?) {
        // Missing arguments and a missing key both give false, so the agreement page is the
        // default.
        val isPrivacy = arguments?.getBoolean(IS_PRIVACY, false) ?: false
        requireView().findViewById<WebView>(R.id.root_wv).run {
            webViewClient = MyWebViewClient(requireActivity())
            settings.javaScriptEnabled = true
            loadUrl("https://api.service.example/terms" + if (isPrivacy) "/privacy-policy" else "/agreement")
        }
        requireView().findViewById<TextView>(R.id.title_tv).text = asString(
            if (isPrivacy) R.string.privacy_link_text else R.string.agreement_title
        )
    }

    class MyWebViewClient(activity: Activity) : WebViewClient() {
        /**
         * Held weakly so the client does not keep the activity in memory; once it is collected,
         * mailto taps are dropped.
         */
        private val activityRef = WeakReference(activity)

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // mailto links open an e-mail app instead of loading in the web view
            if (url.startsWith("mailto:")) {
                val activity = activityRef.get()
                if (activity != null) {
                    val mt = MailTo.parse(url)
                    val to = mt.to
                    val subject = mt.subject
                    val body = mt.body
                    val cc = mt.cc
                    val compose = newEmailIntent(to, subject, body, cc)
                    try {
                        activity.startActivity(compose)
                    } catch (e: ActivityNotFoundException) {
                        Timber.e(e, "no mail app for $url")
                    }
                    view.reload()
                }
                // Returns true even when the activity is gone, so the WebView never tries to load
                // the mailto URL itself.
                return true
            }
            // Any other URL is loaded in this same view, and true is returned so the page never
            // leaves the app's WebView.
            view.loadUrl(url)
            return true
        }

        private fun newEmailIntent(
            address: String?,
            subject: String?,
            body: String?,
            cc: String?
        ): Intent {
            return Intent(Intent.ACTION_SEND).apply {
                // A null recipient gives an array holding one null, and a null cc puts a null
                // extra rather than an empty array.
                putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
                putExtra(Intent.EXTRA_TEXT, body)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_CC, cc?.let { arrayOf(it) })
                // This type marks the intent as a mail message, so it is offered to mail apps.
                type = "message/rfc822"
            }
        }
    }

    companion object {
        const val TAG = "USER_TERMS"
        const val IS_PRIVACY = "IS_PRIVACY"
    }
}
