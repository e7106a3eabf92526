/*
 * Keeps foreground location state in an EncryptedSharedPreferences file, reached through a
 * singleton that is built on first use. The init block builds an AES256-GCM master key and opens
 * the file with both keys and values encrypted, so the private get and put helpers read and write
 * plain values while the stored data stays encrypted. The public methods save the previous
 * activity state as its string form with a separate timestamp, and a Wi-Fi state snapshot as Gson
 * JSON. Writes use apply, so they reach memory at once and disk later.
 */
package com.talvezo.vioozersdk.util.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.talvezo.vioozersdk.location.models.BalconyLocActivityState
import com.talvezo.vioozersdk.location.models.SimpleWifiState

class ForegroundPrefs(context: Context) {
    private val gson = Gson()
    /**
     * Has no initializer, so the init block must assign it before any helper runs.
     */
    private var prefs: SharedPreferences

    companion object {
        private const val BALCONY_PREF_FILENAME = "BalconyForegroundSecuredPrefsv2"

        private const val CONFIG_TOKEN = "CONFIG_TOKEN"
        private const val USER_ID = "USER_ID"

        // DWELL HITS
        private const val GEOFENCE_DWELL = "GEOFENCE_DWELL"

        // ALARM INTERVALS
        private const val ALARM_INTERVAL = "ALARM_INTERVAL"

        // Activity Awareness Previous State
        private const val ACTIVITY_STATE = "ACTIVITY_STATE"
        private const val ACTIVITY_STATE_TIMESTAMP = "ACTIVITY_STATE_TIMESTAMP"

        // Activity Awareness Filter WiFi State
        private const val AWARENESS_WIFI_STATE = "AWARENESS_WIFI_STATE"

        @Volatile private var instance: ForegroundPrefs? = null

        @JvmStatic fun getInstance(context: Context): ForegroundPrefs {
            // The double check under synchronized builds only one instance, and it uses the
            // context of the first caller. The key and file setup in init therefore runs once, on
            // that first call.
            return instance ?: synchronized(this) {
                instance ?: initialize(context).also { instance = it }
            }
        }

        private fun initialize(context: Context): ForegroundPrefs = ForegroundPrefs(context)
    }

    init {
        // MasterKey.Builder with AES256_GCM creates or reuses a key held in the Android Keystore,
        // and that key protects the keysets that encrypt this file.
        val spec = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Key names use AES256_SIV, which is deterministic, so the same name always encrypts to
        // the same stored entry and lookups by name work. Values use AES256_GCM.
        prefs = EncryptedSharedPreferences.create(context,
            BALCONY_PREF_FILENAME,
                spec,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    private fun getString(key: String, defaultValue: String? = null): String? {
        return prefs.getString(key, defaultValue)
    }

    private fun putString(key: String, value: String?)  {
        prefs.edit().putString(key, value).apply()
    }

    private fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    private fun putBoolean(key: String, value: Boolean)  {
        prefs.edit().putBoolean(key, value).apply()
    }

    private fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    private fun putInt(key: String, value: Int)  {
        prefs.edit().putInt(key, value).apply()
    }

    private fun getLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    private fun putLong(key: String, value: Long)  {
        prefs.edit().putLong(key, value).apply()
    }

    /**
     * Returns null when the key is missing or when Gson throws JsonSyntaxException on the stored
     * text.
     */
    private fun <VALUE_TYPE> getObject(key: String, type: Class<VALUE_TYPE>) : VALUE_TYPE? {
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
     * A null value goes through putString with null, which SharedPreferences treats as removing
     * the key, so getObject then returns null.
     */
    private fun putObject(key: String, value: Any?) {
        if (value != null) {
            prefs.edit().putString(key, this.gson.toJson(value)).apply()
        } else {
            prefs.edit().putString(key, null).apply()
        }
    }

    /* START AWARENESS PREFERENCES */

    fun putPreviousActivityState(value: BalconyLocActivityState?) {
        // Stores the state's toString text, which getPreviousActivityState later passes to
        // valueOf. The state therefore reads back only while toString produces text that valueOf
        // accepts. A null state removes the entry.
        if (value !=null) {
            putString(ACTIVITY_STATE, value.toString())
        } else {
            putString(ACTIVITY_STATE, null)
        }
    }

    fun getPreviousActivityState(): BalconyLocActivityState? {
        val data = getString(ACTIVITY_STATE)

        // A missing key and an empty string both return null. Any other text goes to valueOf with
        // no guard, so anything valueOf throws reaches the caller.
        if (!data.isNullOrEmpty()) {
            return BalconyLocActivityState.valueOf(data)
        } else {
            return null
        }
    }

    /**
     * Stored under its own key, separate from the state, and nothing here updates it when the
     * state changes.
     */
    fun putPreviousActivityStateTimestamp(value: Long) {
        return putLong(ACTIVITY_STATE_TIMESTAMP, value)
    }

    /**
     * Returns the caller's default if no timestamp has been saved.
     */
    fun getPreviousActivityStateTimestamp(defaultValue: Long): Long {
        return getLong(ACTIVITY_STATE_TIMESTAMP, defaultValue)
    }

    /**
     * A null state removes the stored snapshot through putObject.
     */
    fun putStopWiFiState(value: SimpleWifiState?) {
        return putObject(AWARENESS_WIFI_STATE, value)
    }

    /**
     * Returns null if no snapshot was stored or if the stored JSON does not parse as
     * SimpleWifiState.
     */
    fun getStopWiFiState(): SimpleWifiState? {
        return getObject(AWARENESS_WIFI_STATE, SimpleWifiState::class.java)
    }

}
