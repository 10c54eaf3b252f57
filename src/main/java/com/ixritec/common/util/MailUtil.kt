/*
 * Opens a mail app with a support message. The subject carries the app name, the user id and the
 * device ANDROID_ID. The body stacks a build label, the current server label, the user's message
 * and the whole error log text, separated by <br> markers. createEmailIntent prefers a mailto
 * SENDTO intent and falls back to a plain-text SEND chooser. Any throwable is reported as an error
 * metric and shown as a short toast.
 */
package com.ixritec.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.ixritec.common.R
import com.ixritec.common.util.preferences.UserPreferences

object MailUtil {
    fun sendEmailToSupport(
        context: Context, userId: String,
        message: String?, email: String?, asAttachment: Boolean
    ) {
        try {
            val android_id = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)

            val subject = "${asString(R.string.support_email_subject)}" +
                    "app name - ${appName()} " +
                    "user id - ${userId}, " +
                    "android id - ${android_id}"

            val prefix: String = "Build version:1.0.53"

            val certainPrefix = "<br>\nCurrent server: ${UserPreferences.psLabel.getString()}"
            val messagePrefix = "<br>\nMESSAGE: ${message}"
            // The entire log file goes into the body, so its length grows with every logged error.
            val logsPrefix = "<br>\nLOGS: ${LogInFileTree.getLogsText()}"

            val body = prefix + certainPrefix + messagePrefix + logsPrefix

            context.startActivity(createEmailIntent(context, email, subject, body,
                asString(R.string.caption_email_chooser)))
            // This success metric is reported once the activity starts, not once the mail is
            // actually sent.
            IxriTecUtil.reportEventMetric("send_support_email")
        } catch (e: Throwable) {
            IxriTecUtil.reportEventErrorMetric("Send Support Email Error", e)
            Toast.makeText(context, asString(R.string.no_email_clients), Toast.LENGTH_SHORT).show()
        }
    }

    private fun createEmailIntent(
        context: Context, toEmail: String?, subject: String,
        message: String?, chooserTitle: String
    ): Intent {

        var i = Intent(Intent.ACTION_SENDTO).apply {
            // Uri.encode escapes each part, so spaces, ampersands or newlines in the subject or
            // body cannot break the mailto query.
            data = Uri.parse(
                "mailto:${Uri.encode(toEmail)}" +
                        "?subject=${Uri.encode(subject)}" +
                        "&body=${Uri.encode(message)}"
            )
        }

        val packageManager = context.packageManager
        val intentResolveInfos = packageManager.queryIntentActivities(i, 0)
        // An empty list means no activity resolves the mailto intent, so the extras-based SEND
        // intent is wrapped in a chooser instead.
        if (intentResolveInfos.isEmpty()) {
            i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(toEmail))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, message)
            }
            i = Intent.createChooser(i, chooserTitle)
        }
        return i
    }
}
