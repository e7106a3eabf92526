/*
 * Stores app settings in a plain, non-encrypted SharedPreferences file that is shared through one
 * process-wide instance from getInstance. Typed getters and setters pair fixed key constants with
 * generic put and get helpers, and objects are saved as Gson JSON text that is parsed back on
 * read. Every write goes through edit().apply(), so the in-memory value changes at once and the
 * disk write happens later. A missing or unparseable JSON entry reads back as null rather than
 * throwing.
 */
package com.talvezo.vioozersdk.util.prefs

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.talvezo.vioozersdk.network.models.BalconyResourcesConfig
import com.talvezo.vioozersdk.network.models.SimpleLocationObject
import java.lang.reflect.Type

/**
 * The class can be constructed directly, but getInstance hands out one shared object, so every
 * caller reads and writes through the same preferences handle and Gson.
 */
class BalconyUnsecuredPrefs(context: Context) {

    /**
     * MODE_PRIVATE keeps the file private to this app, and the file is named by PREF_FILENAME.
     */
    private var prefs: SharedPreferences =
        context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREF_FILENAME = "BalconyUnsecuredPrefs"
        private const val LANGUAGE_CODE = "LANGUAGE_CODE"
        private const val PERMISSION_PREF_PREFIX = "PERMISSION_PREF_PREFIX"

        // @Volatile makes an instance set by one thread visible to the unlocked first null check
        // that other threads run in getInstance.
        @Volatile
        private var instance: BalconyUnsecuredPrefs? = null

        @JvmStatic
        fun getInstance(context: Context): BalconyUnsecuredPrefs {
            // The outer check skips the lock once the instance exists. The inner check inside
            // synchronized stops two threads that both saw null from building two instances. Only
            // the first caller's context is ever used, and contexts passed later are ignored.
            return instance ?: synchronized(this) {
                instance ?: initialize(context).also { instance = it }
            }
        }

        private fun initialize(context: Context): BalconyUnsecuredPrefs = BalconyUnsecuredPrefs(context)

        private const val WEB_FORMS = "WEB_FORMS"
        private const val CACHED_WEB_FORMS = "CACHED_WEB_FORMS"
        private const val APP_VERSION = "APP_VERSION"
        private const val LAST_LOCATION_UPLOAD = "LAST_LOCATION_UPLOAD"
        private const val USE_LEGACY_LIVESTREAM = "USE_LEGACY_LIVESTREAM"
        private const val CHAT_EVENT_ID = "CHAT_EVENT_ID"
        private const val CHAT_REPORT_OWNER_ID = "CHAT_REPORT_OWNER_ID"
        private const val RESOURCES_CONFIG = "RESOURCES_CONFIG"
        private const val COMPLETE_ONBOARDING = "COMPLETE_ONBOARDING"
        private const val USER_DISMISSED_PERMISSIONS_OVERLAY = "USER_DISMISSED_PERMISSIONS_OVERLAY"
        private const val AR_CORE_STARTED = "AR_CORE_STARTED"
        private const val BYPASS_PERMIT_REQUEST_COUNT = "BYPASS_PERMIT_REQUEST_COUNT"
    }

    /**
     * A null value stores nothing under the key, because SharedPreferences treats putString with
     * null as removing the key.
     */
    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /**
     * A non-null value is stored as Gson JSON text, so it must be read back with getObject using a
     * type that matches what was written. A null value removes the key, so a later getObject
     * returns null.
     */
    fun putObject(key: String, value: Any?) {
        if (value != null) {
            prefs.edit().putString(key, this.gson.toJson(value)).apply()
        } else {
            prefs.edit().remove(key).apply()
        }
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        return prefs.getString(key, defaultValue)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    /**
     * Returns null both when the key is absent and when Gson rejects the stored text with
     * JsonSyntaxException. No other exception is caught, so any other exception reaches the
     * caller.
     */
    fun <VALUE_TYPE> getObject(key: String, type: Class<VALUE_TYPE>): VALUE_TYPE? {
        var jsonString = getString(key, null)
        return if (jsonString != null) {
            try {
                gson.fromJson(jsonString, type)
            } catch (e: JsonSyntaxException) {
                null
            }
        } else null
    }

    /**
     * Works like the Class overload but takes a reflect Type, which lets callers pass generic
     * types such as a list type. The parsed result is returned as VALUE_TYPE without any check
     * against the type.
     */
    fun <VALUE_TYPE> getObject(key: String, type: Type): VALUE_TYPE? {
        var jsonString = getString(key, null)
        return if (jsonString != null) {
            try {
                gson.fromJson(jsonString, type)
            } catch (e: JsonSyntaxException) {
                null
            }
        } else null
    }

    fun getAlwaysUseLegacyLiveStream(): Boolean {
        return getBoolean(USE_LEGACY_LIVESTREAM, false)
    }

    fun putAlwaysUseLegacyLiveStream(value: Boolean) {
        putBoolean(USE_LEGACY_LIVESTREAM, value)
    }

    fun getARCoreStartedFlag(): Boolean {
        return getBoolean(AR_CORE_STARTED, false)
    }

    fun putARCoreStartedFlag(value: Boolean) {
        putBoolean(AR_CORE_STARTED, value)
    }

    fun getOpenChatEventID(): String? {
        return getString(CHAT_EVENT_ID)
    }

    fun setOpenChatEventID(value: String) {
        putString(CHAT_EVENT_ID, value)
    }

    /**
     * Reads 0 when nothing has been stored, so an unset owner looks the same as an owner ID of 0.
     */
    var openChatReportOwnerID: Int
        get() {
            return getInt(CHAT_REPORT_OWNER_ID, 0)
        }
        set(value) {
            putInt(CHAT_REPORT_OWNER_ID, value)
        }

    /**
     * Returns null if no location was saved or if the saved JSON no longer parses as
     * SimpleLocationObject.
     */
    fun getLastUploadedLocation(): SimpleLocationObject? {
        return getObject(LAST_LOCATION_UPLOAD, SimpleLocationObject::class.java)
    }

    fun putLastUploadedLocation(value: SimpleLocationObject) {
        putObject(LAST_LOCATION_UPLOAD, value)
    }

    @Deprecated(message = "use app datasource")
    fun getAppVersion(): String? {
        return getString(APP_VERSION)
    }

    @Deprecated(message = "use app datasource")
    fun putAppVersion(value: String) {
        putString(APP_VERSION, value)
    }

    fun getResourcesConfig(): BalconyResourcesConfig? {
        return getObject(RESOURCES_CONFIG, BalconyResourcesConfig::class.java)
    }

    fun putResourcesConfig(value: BalconyResourcesConfig) {
        putObject(RESOURCES_CONFIG, value)
    }

    fun getDidCompleteOnboarding(): Boolean {
        return getBoolean(COMPLETE_ONBOARDING, false)
    }

    fun putDidCompleteOnboarding(value: Boolean) {
        return putBoolean(COMPLETE_ONBOARDING, value)
    }

    fun putUserDismissedPermissionsOverlay(value: Boolean) {
        return putBoolean(USER_DISMISSED_PERMISSIONS_OVERLAY, value)
    }

    /**
     * The caller chooses the value returned until a dismissal has been recorded.
     */
    fun getUserDismissedPermissionsOverlay(defaultValue: Boolean): Boolean {
        return getBoolean(USER_DISMISSED_PERMISSIONS_OVERLAY, defaultValue)
    }

    /**
     * Only the stored number is kept here. The caller supplies the default for when nothing is
     * stored, and increments the count by reading it and writing it back.
     */
    fun getBypassPermitRequestCount(defaultValue: Int): Int {
        return getInt(BYPASS_PERMIT_REQUEST_COUNT, defaultValue)
    }

    fun putBypassPermitRequestCount(value: Int) {
        return putInt(BYPASS_PERMIT_REQUEST_COUNT, value)
    }

    fun putLanguageCode(value: String) {
        putString(LANGUAGE_CODE, value)
    }

    fun getLanguageCode(): String? {
        return getString(LANGUAGE_CODE)
    }

    /**
     * The permission string itself is the key, and a permission that was never recorded reads as
     * false.
     */
    fun getDidRequestPermission(permission: String): Boolean {
        return getBoolean(permission, false)
    }

    /**
     * Only ever writes true, and nothing in this class sets the flag back to false.
     */
    fun putDidRequestPermission(permission: String) {
        putBoolean(permission, true)
    }

}
