package com.ixritec.common.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.ixritec.common.R
import com.ixritec.common.gui.activities.SupportActivity
import com.ixritec.common.util.preferences.Preferences
import retrofit2.Response
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * App-wide helpers: metrics, error messages and dialogs, the clipboard and a few stored flags.
 * init must run first (IxriTecApplication.onCreate), since hasInternetConnection and the stored
 * flags use the context it keeps.
 */
object IxriTecUtil {

    private const val SETTINGS_NAME = "conf"
    private const val MAINTENANCE_MESSAGE_VIEWED_KEY = "maintenance_message_viewed"
    private const val INFO_MESSAGE_VIEWED_KEY = "info_message_viewed"
    private const val PACKAGE_BLACKLIST_KEY = "package_blacklist"

    private lateinit var appContext: Context

    /**
     * Null until the application sets it; metrics are then only logged.
     */
    var analytics: FirebaseAnalytics? = null

    val gson: Gson = Gson()

    val DATE_FORMAT = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun hasInternetConnection(): Boolean = appContext.isNetworkAvailable()

    fun reportEventMetric(name: String) {
        Timber.i("metric: %s", name)
        analytics?.logEvent(name, null)
    }

    fun reportEventErrorMetric(name: String, error: Throwable) {
        Timber.e(error, name)
        analytics?.logEvent(name, bundleOf("error" to error.toString()))
    }

    /**
     * Reads only the status, never the error body, so the caller can still read the body after.
     * A null response (the call failed) is reported with code -1.
     */
    fun reportRequestErrorMetric(name: String, response: Response<*>?) {
        val code = response?.code() ?: -1
        Timber.e("%s: response code %d", name, code)
        analytics?.logEvent(name, bundleOf("code" to code))
    }

    /**
     * No network wins over everything else. A null response means the request itself failed, so
     * it reads as a network error unless [isUnknownError] says the failure was something else.
     */
    fun getErrorMessage(context: Context, response: Response<*>?, isUnknownError: Boolean = false): String {
        val messageRes = when {
            !context.isNetworkAvailable() -> R.string.not_connect_message
            response == null && !isUnknownError -> R.string.volley_error_network
            else -> R.string.server_error_message
        }
        return context.getString(messageRes)
    }

    fun showErrorToast(context: Context, response: Response<*>?) {
        context.toast(getErrorMessage(context, response))
    }

    /**
     * A dialog with the message and an OK button.
     */
    fun showError(activity: Activity, message: String) {
        activity.showDialog(message, R.string.error_caption.asString(activity))
    }

    /**
     * An error dialog with OK and a button to support (SupportActivity unless [onSupportClick] is
     * given). A context that can't hold a dialog (not an activity, or one finishing) gets a toast
     * instead.
     */
    fun showErrorSupportDialog(
        context: Context,
        title: String? = null,
        msg: String,
        onOkClick: (() -> Unit)? = null,
        onSupportClick: (() -> Unit)? = null
    ) {
        if (context !is Activity || context.isFinishing) {
            context.toast(msg)
            return
        }
        try {
            AlertDialog.Builder(context)
                .setTitle(title ?: R.string.error_caption.asString(context))
                .setMessage(msg)
                .setPositiveButton(R.string.ok) { _, _ -> onOkClick?.invoke() }
                .setNeutralButton(R.string.support_send_btn) { _, _ ->
                    if (onSupportClick != null) onSupportClick()
                    else context.startActivity(Intent(context, SupportActivity::class.java))
                }
                .show()
        } catch (e: Exception) {
            Timber.e(e, "error while showing error support dialog")
            context.toast(msg)
        }
    }

    fun copyToBuffer(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun saveHasFreeLotteryAttempt(hasFreeLotteryAttempt: Boolean) {
        Preferences.hasFreeLotteryAttempt.putBoolean(hasFreeLotteryAttempt)
    }

    fun setMaintenanceMessageIsViewed(viewed: Boolean) {
        settings().edit().putBoolean(MAINTENANCE_MESSAGE_VIEWED_KEY, viewed).apply()
    }

    fun setInfoMessageIsViewed(viewed: Boolean) {
        settings().edit().putBoolean(INFO_MESSAGE_VIEWED_KEY, viewed).apply()
    }

    /**
     * Package names that flag the device in DeviceInfoBody, as stored under "package_blacklist";
     * empty when none are stored.
     */
    fun getPackageBlacklist(context: Context): Set<String> =
        context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
            .getStringSet(PACKAGE_BLACKLIST_KEY, null) ?: emptySet()

    private fun settings() = appContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
}
