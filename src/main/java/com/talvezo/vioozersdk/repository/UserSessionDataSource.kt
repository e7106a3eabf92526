/*
 * Stores login data, the device id, server-delivered configuration and feed-sync bookkeeping in
 * one preference store, with objects serialised as JSON by Gson. User status and the forced-logout
 * flag are delegated to BalconyPrefs instead. setData splits a ServerConfig into S3 config, report
 * owners, UI config and organisation info, and isConfigLoaded checks that all four keys exist. The
 * methods that return Completable or Single do their work only when subscribed. The media URL is
 * cached from the stored S3 config at construction, replaced by setData and reset by clear.
 */
package com.talvezo.vioozersdk.repository

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.talvezo.vioozersdk.network.models.OrganizationInfo
import com.talvezo.vioozersdk.network.models.toOrgInfo
import com.talvezo.vioozersdk.network.models.ReportOwner
import com.talvezo.vioozersdk.network.models.S3ConfigObject
import com.talvezo.vioozersdk.network.models.toS3Config
import com.talvezo.vioozersdk.network.models.ServerConfig
import com.talvezo.vioozersdk.network.models.UIConfig
import com.talvezo.vioozersdk.network.models.UserSession
import com.talvezo.vioozersdk.network.models.UserStatus
import com.talvezo.vioozersdk.util.models.BalconyException
import com.talvezo.vioozersdk.util.models.ExceptionCode
import com.talvezo.vioozersdk.util.prefs.BalconyPrefs

import io.reactivex.Completable
import io.reactivex.Single

import java.lang.reflect.Type

/**
 * Key-Value store including login data and [ServerConfig]
 */
class UserSessionDataSource(val context: Context,
                            val balconyPrefs: BalconyPrefs,
                            val gson: Gson) {

    val prefs = BasePrefs(PREF_NAME, context, gson)

    /**
     * This initialiser runs during construction and reads through prefs, so it must stay below the
     * prefs declaration; Kotlin runs property initialisers top-down, and moving it above would use
     * prefs before it is set.
     */
    private var _mediaUrl: String? = getS3Config()?.s3MediaPath

    fun getMediaUrl(): String? {
        return _mediaUrl
    }

    fun setData(config: ServerConfig): Completable {
        // Nothing below runs until the Completable is subscribed; andThen then runs setUiConfig's
        // write only after this block completes without error.
        return Completable.fromCallable {
            val s3Config = config.connectionConfig.toS3Config()
            // The in-memory media URL is updated before the S3 config is persisted.
            _mediaUrl = s3Config.s3MediaPath
            putS3Config(s3Config)
            putReportOwners(config.reportOwners)
        }.andThen(setUiConfig(config.uiConfig))
    }

    fun setUiConfig(uiConfig: UIConfig): Completable {
        return Completable.fromCallable {
            putUIConfig(uiConfig)
            // Organisation info is derived from the same UIConfig, so both keys are written
            // together from one source.
            putOrgInfo(uiConfig.toOrgInfo())
        }
    }

    fun isConfigLoaded(): Boolean {
        // All four keys are needed: after setData completes they are all present, but after
        // setUiConfig alone S3_CONFIG and AVAILABLE_OWNERS may be missing, and the result is
        // false.
        return contains(S3_CONFIG) &&
                contains(ORG_INFO) &&
                contains(UI_CONFIG) &&
                contains(AVAILABLE_OWNERS)
    }

    fun getUserStatus(): UserStatus? {
        return balconyPrefs.userStatus
    }

    fun putUserStatus(status: UserStatus?) {
        balconyPrefs.putUserStatus(status)
    }

    fun forceUserLogout() {
        // The flag lives in BalconyPrefs, not in this store, so clear and logout leave it
        // unchanged, and the same holds for the user status.
        balconyPrefs.putUserForcedLogout(true)
    }

    fun dismissUserForcedLogout() {
        balconyPrefs.putUserForcedLogout(false)
    }

    fun getUserForcedLogout(): Boolean {
        return balconyPrefs.userForcedLogout
    }

    fun logout(): Completable {
        return clear()
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        return prefs.getString(key, defaultValue)
    }

    fun putString(key: String, value: String?) {
        // A null removes the key rather than storing an empty value, so contains() and the
        // logged-in checks report it as absent.
        if (value == null)
            prefs.edit().remove(key).apply()
        else
            prefs.edit().putString(key, value).apply()
    }

    fun <VALUE_TYPE> getObject(key: String, type: Type): VALUE_TYPE? {
        // The caller must pass a type that matches VALUE_TYPE, because the cast is unchecked; a
        // missing key or malformed JSON returns null.
        getString(key)?.let { str ->
            try {
                return gson.fromJson(str, type)
            } catch (e: JsonSyntaxException) {
            }
        }
        return null
    }

    private fun putObject(key: String, value: Any?) {
        // A null value removes the key instead of storing a JSON null.
        if (value != null)
            prefs.edit().putString(key, gson.toJson(value)).apply()
        else
            prefs.edit().remove(key).apply()
    }

    private fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    private fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    private fun getLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    private fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun clear(): Completable {
        return Completable.fromCallable {
            _mediaUrl = null
            // This uses commit(), while every other writer here uses apply().
            prefs.edit().clear().commit()
        }
    }

    fun contains(key: String): Boolean {
        return prefs.contains(key)
    }

    fun getUserIdOptional(): String? {
        return getString(KEY_USER_ID)
    }

    fun getUserId(): Single<String> {
        return Single.fromCallable {
            // A missing user id reaches the subscriber as an onError with NO_LOGIN and is not
            // thrown to the caller.
            getString(KEY_USER_ID) ?: throw BalconyException(ExceptionCode.NO_LOGIN)
        }
    }

    fun putUserId(id: String?): Completable {
        return Completable.fromCallable {
            putString(KEY_USER_ID, id)
        }
    }

    fun getDeviceUdid(): String? {
        return getString(KEY_DEVICE_UDID)
    }

    fun putDeviceUdid(udid: String?) {
        putString(KEY_DEVICE_UDID, udid)
    }


    /**
     * # DEPRECATED
     * to move to JWT
     */
    @Deprecated("move to JWT")
    fun getConfigToken(): Single<String> {
        return Single.fromCallable {
            getString(KEY_CONFIG_TOKEN) ?: throw BalconyException(ExceptionCode.NO_LOGIN)
        }
    }

    @Deprecated("move to JWT")
    fun putConfigToken(configToken: String?): Completable {
        return Completable.fromCallable {
            putString(KEY_CONFIG_TOKEN, configToken)
        }
    }

    fun getRefreshToken(): String? {
        return getString(KEY_REFRESH_TOKEN)
    }

    fun putRefreshToken(token: String?) {
        putString(KEY_REFRESH_TOKEN, token)
    }

    fun getAuthToken(): String? {
        return getString(KEY_AUTH_TOKEN)
    }

    fun putAuthToken(token: String?) {
        putString(KEY_AUTH_TOKEN, token)
    }

    /**
     * # DEPRECATED
     * to move to JWT
     */
    @Deprecated("move to JWT")
    fun getUserSession(): Single<UserSession> {
        return Single.fromCallable {
            // Both the user id and the config token must be present; if either is missing, the
            // Single fails with NO_LOGIN.
            val userId = getString(KEY_USER_ID)
                    ?: throw BalconyException(ExceptionCode.NO_LOGIN)
            val settingsToken = getString(KEY_CONFIG_TOKEN)
                    ?: throw BalconyException(ExceptionCode.NO_LOGIN)
            UserSession(userId, settingsToken)
        }
    }

    /**
     * Unlike isUserLoggedIn, this ignores the refresh token, so a session holding only the user id
     * and config token passes here but fails there.
     */
    fun isUserLoggedInLegacy(): Boolean {
        return prefs.contains(KEY_USER_ID) &&
                prefs.contains(KEY_CONFIG_TOKEN)
    }

    fun isUserLoggedIn(): Boolean {
        return prefs.contains(KEY_USER_ID) &&
                prefs.contains(KEY_CONFIG_TOKEN) &&
                prefs.contains(KEY_REFRESH_TOKEN)
    }

    fun putUIConfig(value: UIConfig) {
        putObject(UI_CONFIG, value)
    }

    fun getUIConfig(): UIConfig {
        // A missing or unreadable UI config falls back to a default UIConfig(); the overrides
        // below are never written back, so they are reapplied on every read.
        val uiConfig = getObject(UI_CONFIG, UIConfig::class.java) ?: UIConfig()
        // custom adjustments / overrides
        uiConfig.showPrivacyShieldBadge = true
        // The fixed overrides depend on the host application's package name; other packages get
        // only the privacy-shield override above.
        when (context.applicationContext.packageName) {
            "com.app.vioozerapp.balcony" -> {
                uiConfig.showPermissionAlert = false
            }
            "com.app.balcony.passportcard" -> {
                uiConfig.showPassportUI = true
                uiConfig.permissionAlertDismissible = false
            }
            "com.app.balcony.mcdaware" -> {
                uiConfig.showMcdUI = true
            }
        }
        return uiConfig
    }

    fun putOrgInfo(value: OrganizationInfo?) {
        putObject(ORG_INFO, value)
    }

    fun getOrgInfo(): OrganizationInfo? {
        return getObject(ORG_INFO, OrganizationInfo::class.java)
    }

    fun putReportOwners(value: List<ReportOwner>) {
        putObject(AVAILABLE_OWNERS, value)
    }

    fun getReportOwners(): List<ReportOwner>? {
        // The parameterised type keeps the elements as ReportOwner after Gson deserialises them.
        val listType: Type = TypeToken.getParameterized(
                List::class.java, ReportOwner::class.java).type
        return getObject(AVAILABLE_OWNERS, listType)
    }

    fun putS3Config(value: S3ConfigObject) {
        putObject(S3_CONFIG, value)
    }

    fun getS3Config(): S3ConfigObject? {
        return getObject(S3_CONFIG, S3ConfigObject::class.java)
    }

    fun putMigrationCompletedVersion(migrateVersion: Int) {
        putInt(MIGRATE_VERSION, migrateVersion)
    }

    fun getMigrationCompletedVersion(): Int {
        return getInt(MIGRATE_VERSION, 0)
    }

    fun putLastFeedSyncTimestamp(timestamp: Long) {
        putLong(FEED_TIMESTAMP, timestamp)
    }

    fun getLastFeedSyncTimestamp(): Long {
        // A result of 0 means no feed sync has been recorded.
        return getLong(FEED_TIMESTAMP, 0)
    }

    companion object {
        const val TAG = "UserStateDataSource"
        private const val PREF_NAME = "UserStatePrefs"
        private const val KEY_USER_ID = "KEY_USER_ID"
        private const val KEY_CONFIG_TOKEN = "KEY_CONFIG_TOKEN"
        private const val KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN"
        private const val KEY_AUTH_TOKEN = "KEY_AUTH_TOKEN"
        private const val KEY_DEVICE_UDID = "KEY_DEVICE_UDID"
        private const val S3_CONFIG = "S3_CONFIG_v2"
        private const val UI_CONFIG = "UI_CONFIG_v2"
        private const val ORG_INFO = "ORG_INFO_v2"
        private const val AVAILABLE_OWNERS = "AVAILABLE_OWNERS"
        private const val MIGRATE_VERSION = "MIGRATE_VERSION"
        private const val FEED_TIMESTAMP = "FEED_TIMESTAMP"
    }

}
