/*
 * Gathers display size, build, GPU, telephony, debugger, app version and locale details into the
 * body that signUp sends as JSON. The private constructor leaves create() as the only way to build
 * one. It fills the fields one by one inside a single try, so an exception at any step leaves
 * every later field at its null, false or 0 default instead of failing. Gson reads the private
 * fields by reflection, and only advertisingId is public, so callers can set it after create().
 */
package com.ixritec.common.network.models

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.os.Debug
import android.telephony.TelephonyManager
import android.view.WindowManager
import com.ixritec.common.gui.IxriTecApplication
import com.ixritec.common.util.IxriTecUtil
import java.util.Locale
import timber.log.Timber

class DeviceInfoBody private constructor() {

    private var height: String? = null
    private var width: String? = null
    private var sdk: String? = null
    private var device: String? = null
    private var product: String? = null
    private var manufacturer: String? = null
    private var model: String? = null
    private var brand: String? = null
    private var fingerprint: String? = null
    private var board: String? = null
    private var glEsVersion: String? = null
    private var bootloader: String? = null
    private var cpuAbi: String? = null
    private var hardware: String? = null
    private var hasGsmModule: String? = null
    private var networkOperatorName: String? = null
    private var simCountryCode: String? = null
    private var networkCountryCode: String? = null
    private var isDebuggerConnected: String? = null
    private var clientVersion: Int = 0
    private var lang: String? = null
    /**
     * Becomes true when any installed package name is in the list from
     * IxriTecUtil.getPackageBlacklist; it stays false if nothing matches or the scan throws.
     */
    private var eDetected: Boolean = false

    var advertisingId: String? = null

    companion object {

        fun create(): DeviceInfoBody {
            val deviceInfoBody = DeviceInfoBody()

            try {

                val wm = IxriTecApplication.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay

                // defaultDisplay can be null, and then height and width stay null.
                if (display != null) {
                    val size = Point()
                    display.getSize(size)
                    deviceInfoBody.height = size.y.toString()
                    deviceInfoBody.width = size.x.toString()
                }

                val activityManager = IxriTecApplication.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val packageManager = IxriTecApplication.context.packageManager

                deviceInfoBody.sdk = Build.VERSION.SDK_INT.toString()
                deviceInfoBody.device = Build.DEVICE
                deviceInfoBody.product = Build.PRODUCT
                deviceInfoBody.manufacturer = Build.MANUFACTURER
                deviceInfoBody.model = Build.MODEL
                deviceInfoBody.brand = Build.BRAND
                deviceInfoBody.fingerprint = Build.FINGERPRINT
                deviceInfoBody.board = Build.BOARD
                deviceInfoBody.glEsVersion = activityManager.deviceConfigurationInfo.glEsVersion

                deviceInfoBody.bootloader = Build.BOOTLOADER
                // Both ABIs are joined by a space, e.g. "arm64-v8a armeabi-v7a".
                deviceInfoBody.cpuAbi = Build.CPU_ABI + " " + Build.CPU_ABI2
                deviceInfoBody.hardware = Build.HARDWARE

                val manager = IxriTecApplication.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                // The flag is stored as the string "true" or "false", like the other String
                // fields.
                deviceInfoBody.hasGsmModule = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY).toString()
                deviceInfoBody.networkOperatorName = manager.networkOperatorName
                deviceInfoBody.simCountryCode = manager.simCountryIso
                deviceInfoBody.networkCountryCode = manager.networkCountryIso
                deviceInfoBody.isDebuggerConnected = Debug.isDebuggerConnected().toString()

                // If getPackageInfo throws, lang and eDetected keep their defaults, because the
                // catch below skips the rest.
                deviceInfoBody.clientVersion = IxriTecApplication.context.packageManager
                    .getPackageInfo(IxriTecApplication.context.packageName, 0).versionCode
                deviceInfoBody.lang = getLang()

                // Flag the device if any installed package is on the blacklist
                val packageInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                val blacklistPackages = IxriTecUtil.getPackageBlacklist(IxriTecApplication.context)

                // The loop keeps going after a match, but further matches only set the same value.
                for (packageInfo in packageInfos) {
                    if (blacklistPackages.contains(packageInfo.packageName)) {
                        deviceInfoBody.eDetected = true
                    }
                }
            } catch (exception: Exception) {
               // The partly filled body is still returned, so signUp always gets an object.
               Timber.e(exception, "error while load device info!")
            }

            return deviceInfoBody
        }

        private fun getLang(): String {
            var lang = Locale.getDefault().language
            // Three-letter codes are cut to their first two letters, e.g. "fil" becomes "fi";
            // shorter codes pass through unchanged.
            if (lang.length > 2) {
                lang = lang.substring(0, 2)
            }
            return lang
        }
    }
}
