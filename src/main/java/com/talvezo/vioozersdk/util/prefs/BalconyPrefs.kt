/*
 * Wraps one BasePrefs file with typed accessors. Each getter reads the file when it is called, so
 * a value written through a put method or the baseUrl setter is seen by the next read.
 */
package com.talvezo.vioozersdk.util.prefs

import android.content.Context
import com.app.vioozerapp.BuildConfig
import com.google.gson.Gson
import com.talvezo.vioozersdk.network.models.UserStatus
import com.talvezo.vioozersdk.repository.BasePrefs

/**
 * App-wide settings that outlive a logout: the user status, the forced-logout flag and the API
 * base URL.
 */
class BalconyPrefs(context: Context, gson: Gson) {

    private val prefs = BasePrefs(PREF_NAME, context, gson)

    /**
     * Read from the build config on each access, not from the prefs file, so it cannot be changed
     * at run time.
     */
    val appID: String
        get() = BuildConfig.APP_ID

    /**
     * Null until a status is stored, and null again after putUserStatus(null), which removes the
     * key.
     */
    val userStatus: UserStatus?
        get() = prefs.getObject(KEY_USER_STATUS)

    fun putUserStatus(status: UserStatus?) = prefs.putObject(KEY_USER_STATUS, status)

    val userForcedLogout: Boolean
        get() = prefs.getBoolean(KEY_USER_FORCED_LOGOUT, false)

    fun putUserForcedLogout(value: Boolean) = prefs.putBoolean(KEY_USER_FORCED_LOGOUT, value)

    /**
     * The getter falls back to DEFAULT_BASE_URL while no URL is stored. Once a value is set, that
     * value is returned.
     */
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString(KEY_BASE_URL, value).apply()

    companion object {
        private const val PREF_NAME = "BalconyPrefs"
        private const val KEY_USER_STATUS = "USER_STATUS"
        private const val KEY_USER_FORCED_LOGOUT = "USER_FORCED_LOGOUT"
        private const val KEY_BASE_URL = "BASE_URL"
        const val DEFAULT_BASE_URL = "http://localhost:8090/"
    }
}
