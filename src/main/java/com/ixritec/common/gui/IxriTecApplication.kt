/*
 * Sets up process-wide state when the app process starts. attachBaseContext installs MultiDex.
 * onCreate then does the rest unless it is running in the Privonor process. It binds one "conf"
 * preferences file to Preferences and UserPreferences, then initializes IxriTecUtil. It publishes
 * the instance for the companion's context getter and hands Firebase Analytics to IxriTecUtil.
 * Finally it turns the crash screen config off and plants a Timber tree chosen by the debug flag.
 */
package com.ixritec.common.gui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.multidex.MultiDex

import com.developer.crashx.config.CrashConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixritec.common.config.AppConfig
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.LogInFileTree
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences

import io.privonor.sdk.Privonor

import timber.log.Timber

class IxriTecApplication : Application() {
    companion object {
        /**
         * Stays null until onCreate reaches setInstance.
         */
        private var application: IxriTecApplication? = null

        private fun setInstance(application: IxriTecApplication) {
            this.application = application
        }

        /**
         * Nullable view of the same field, for callers that must cope with the instance not being
         * set yet.
         */
        val instance: IxriTecApplication?
            get() = application

        /**
         * Throws if read before onCreate sets the instance, or in the Privonor process, where
         * onCreate returns first.
         */
        val context: Context
            get() = instance!!.applicationContext
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // The Privonor SDK's own process skips all setup below, including preferences, instance and
        // logging.
        if (Privonor.isPrivonorProcess()) return

        // Both preference holders get the same SharedPreferences object, so their keys share one
        // file and must not collide.
        val settings: SharedPreferences = getSharedPreferences("conf", Context.MODE_PRIVATE)
        Preferences.setSettings(settings)
        UserPreferences.setSettings(settings)

        IxriTecUtil.init(this)
        setInstance(this)

        IxriTecUtil.analytics = FirebaseAnalytics.getInstance(this)

        // Builds the crash config with enabled(false) and applies it.
        CrashConfig.Builder.create()
            .enabled(false)
            .apply()

        // Debug builds log to logcat. Other builds use LogInFileTree. Nothing is logged through
        // Timber before this point.
        if (AppConfig.isDebug) {
            Timber.plant(Timber.DebugTree())
        } else {
            Timber.plant(LogInFileTree())
        }
    }
}
