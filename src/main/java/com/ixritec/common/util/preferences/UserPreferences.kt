/*
 * Maps each preference to a SharedPreferences key with one typed default, and reads or writes that
 * key through a single store shared by every constant. setSettings must run first. Until a store
 * is set, the get methods yield null, while exists, the put methods, putUser and clear throw on
 * the null assertion. Writes either apply at once or, through the Editor overloads, join a batch
 * that the caller applies.
 */
package com.ixritec.common.util.preferences

import android.content.SharedPreferences

import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.models.UserProfile
import com.ixritec.common.util.safeDataCall

/**
 * Only the key goes through the primary constructor. Each entry's default comes from whichever
 * secondary constructor matches its argument type, so psId takes the Long one and balance the Int
 * one.
 */
enum class UserPreferences(private val key: String) {
    userId("id", "0"),
    userRefCode("user_id", ""),
    gameName("game_name", null),
    gameUid("game_uid", null),
    userName("user_name", null),
    iconUrl("icon_url", null),
    balanceStr("balance", "0.0"),
    gained("gained", "0"),
    gainedRef("gained_ref", "0"),
    minSum("min_sum", "0.0"),
    psId("ps_id", 0L),
    psArray("ps", "[]"),
    withdrawals("withdrawals", "[]"),
    events("events", "[]"),
    isUserWatchSteamBlitzWithdrawInfo("isUserWatchSteamBlitzWithdrawInfo", false),
    isUserWatchedPrivonorWarning("isUserWatchedPrivonorWarning", false),
    isFirstRun("isFirstRun", true),
    psLabel("psLabel", "default"),
    balance("balanceLong", 0),
    user("UserProfile", ""),
    promoOfferTrackingId("promo_offer_tracking_id", -1),
    millisToNextChest("millisToNextChest", -1L),
    lastWatchedWarningMessageId("lastWatchedWarningMessageId", "");

    /**
     * Only the field matching the chosen constructor is set, and the rest keep zero, false or
     * null. For example, userId stores "0" as its String default, so getString() falls back to "0"
     * while getInt() falls back to 0 from this field.
     */
    private var defaultInt: Int = 0
    private var defaultLong: Long = 0
    private var defaultString: String? = null
    private var defaultBoolean: Boolean = false

    constructor(key: String, defaultString: String?) : this(key) {
        this.defaultString = defaultString
    }

    constructor(key: String, defaultInt: Int) : this(key) {
        this.defaultInt = defaultInt
    }

    constructor(key: String, defaultLong: Long) : this(key) {
        this.defaultLong = defaultLong
    }

    constructor(key: String, defaultBoolean: Boolean) : this(key) {
        this.defaultBoolean = defaultBoolean
    }

    fun exists(): Boolean = settings!!.contains(key)
    fun getInt(): Int? = settings?.getInt(key, defaultInt)
    fun getSafeInt(): Int? = safeDataCall(operation = this::getInt)

    fun getLong(): Long? = settings?.getLong(key, defaultLong)
    fun getSafeLong(): Long? = safeDataCall(operation = this::getLong)

    fun getString(): String? = settings?.getString(key, defaultString)
    fun getSafeString(): String? = safeDataCall(operation = this::getString)

    fun getBoolean(): Boolean? = settings?.getBoolean(key, defaultBoolean)
    fun getSafeBoolean(): Boolean? = safeDataCall(operation = this::getBoolean)

    fun putInt(value: Int) {
        settings!!.edit().putInt(key, value).apply()
    }

    fun putBoolean(value: Boolean) {
        settings!!.edit().putBoolean(key, value).apply()
    }

    fun putLong(value: Long) {
        settings!!.edit().putLong(key, value).apply()
    }

    fun putString(value: String?) {
        settings!!.edit().putString(key, value).apply()
    }

    /**
     * These overloads only stage the value on the given editor. Nothing is saved until the caller
     * applies or commits it, which lets several keys be written together.
     */
    fun putInt(settings: SharedPreferences.Editor, value: Int) {
        settings.putInt(key, value)
    }

    fun putLong(settings: SharedPreferences.Editor, value: Long) {
        settings.putLong(key, value)
    }

    fun putString(settings: SharedPreferences.Editor, value: String?) {
        settings.putString(key, value)
    }

    /**
     * Stores the profile as Gson JSON under this key; getUser reads it back through getString and
     * parses it with the same Gson instance.
     */
    fun putUser(value: UserProfile) {
        settings!!.edit().putString(key, IxriTecUtil.gson.toJson(value)).apply()
    }

    fun getUser(): UserProfile? = safeDataCall {
        IxriTecUtil.gson.fromJson(
            getString(),
            UserProfile::class.java
        )
    }

    companion object {

        private var settings: SharedPreferences? = null

        fun setSettings(settings: SharedPreferences?) {
            UserPreferences.settings = settings
        }

        /**
         * With no arguments, every constant's key is removed. All removals share one editor and
         * one apply.
         */
        fun clear(vararg values: UserPreferences = UserPreferences.values()) {
            val editor = settings!!.edit()
            for (pref in values) editor.remove(pref.key)
            editor.apply()
        }
    }
}
