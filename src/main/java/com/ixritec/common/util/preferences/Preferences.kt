/*
 * Maps each app setting to a SharedPreferences key with a typed default, and reads or writes it
 * through one SharedPreferences instance held in the companion. setSettings must run first. While
 * settings is unset, the nullable getters return null, and getBoolean, edit, clear and the
 * single-value put methods throw. The Safe getters wrap the plain ones in safeDataCall. The editor
 * overloads only stage a value in an editor that the caller applies later.
 */
package com.ixritec.common.util.preferences

import android.content.SharedPreferences
import com.ixritec.common.util.safeDataCall

enum class Preferences {
    /**
     * The type of the second argument picks the constructor, and each constructor sets only its
     * own default. The other defaults stay 0, 0L, null or false. playReferrer's null can only
     * match the String? constructor.
     */
    userId("id", "0"),
    updateAvailable("update_available", false),
    agreementAvailable("agreement_available", false),
    updateUrl("update_url", ""),
    updateDismissed("update_dismissed", false),
    activeSessionId("id_token",""),
    firstStart("first_start", true),
    playReferrer("play_referrer", null),
    /**
     * -1L selects the Long constructor, so getInt on this entry falls back to 0 when the key is
     * absent.
     */
    millisToNextChest("millisToNextChest", -1L),
    cashbackTotalCount("cashbackTotalCount", -1),
    cashbackCount("cashbackCount", -1),
    hasFreeLotteryAttempt("hasFreeLotteryAttempt", false),
    lotteryEnabled("lotteryEnabled", false),
    gdprConsent("gdprConsent", false)
    ;

    private var defaultInt = 0
    private var defaultLong = 0L
    private var defaultString: String? = null
    private var defaultBoolean = false
    private val key: String

    constructor(key: String, defaultInt: Int) {
        this.key = key
        this.defaultInt = defaultInt
    }

    constructor(key: String, defaultLong: Long) {
        this.key = key
        this.defaultLong = defaultLong
    }

    constructor(key: String, defaultString: String?) {
        this.key = key
        this.defaultString = defaultString
    }

    constructor(key: String, defaultBoolean: Boolean) {
        this.key = key
        this.defaultBoolean = defaultBoolean
    }

    fun getInt(): Int? {
        return settings?.getInt(key, defaultInt)
    }

    fun getSafeInt(): Int? {
        return safeDataCall { getInt() }
    }

    fun getLong(): Long? {
        return settings?.getLong(key, defaultLong)
    }

    fun getSafeLong(): Long? {
        return safeDataCall { getLong() }
    }

    fun getString(): String? {
        return settings?.getString(key, defaultString)
    }

    fun getSafeString(): String? {
        return safeDataCall { getString() }
    }

    fun getBoolean(): Boolean {
        return settings!!.getBoolean(key, defaultBoolean)
    }

    fun getSafeBoolean(): Boolean? {
        return safeDataCall { getBoolean() }
    }

    /**
     * Each call opens its own editor, and apply writes to disk asynchronously.
     */
    fun putString(value: String?) {
        settings!!.edit()
            .putString(key, value)
            .apply()
    }

    fun putBoolean(value: Boolean) {
        settings!!.edit()
            .putBoolean(key, value)
            .apply()
    }

    fun putLong(value: Long) {
        settings!!.edit()
            .putLong(key, value)
            .apply()
    }

    infix fun putInt(value: Int) {
        settings!!.edit()
            .putInt(key, value)
            .apply()
    }

    fun putString(settings: SharedPreferences.Editor, value: String?) {
        settings.putString(key, value)
    }

    fun putBoolean(settings: SharedPreferences.Editor, value: Boolean) {
        settings.putBoolean(key, value)
    }

    fun clear() {
        settings!!.edit().remove(key).apply()
    }

    companion object {
        private var settings: SharedPreferences? = null

        fun setSettings(settings: SharedPreferences?) {
            this.settings = settings
        }

        fun edit(): SharedPreferences.Editor {
            return settings!!.edit()
        }
    }
}
