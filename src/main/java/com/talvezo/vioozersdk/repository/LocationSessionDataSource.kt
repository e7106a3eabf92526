/*
 * Keeps location session state in one preference store through BasePrefs: the location config,
 * event geofences, the last local and manual locations, privacy mode and a migration version.
 * Objects are stored as JSON with Gson. The location config is also cached in memory once this
 * instance writes it. putLastLocalLocation reads the stored location before it writes, so that an
 * older fix never replaces a newer one.
 */
package com.talvezo.vioozersdk.repository

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.talvezo.vioozersdk.location.models.BalconyGeoFence
import com.talvezo.vioozersdk.network.models.LocationConfig
import com.talvezo.vioozersdk.network.models.PrivacyMode
import com.talvezo.vioozersdk.network.models.SimpleLocationObject

import java.lang.reflect.Type

class LocationSessionDataSource(val context: Context,
                                val gson: Gson) {

    /**
     * Every accessor below reads and writes through this single store, using the key constants in
     * the companion object.
     */
    private val prefs = BasePrefs(PREF_NAME, context, gson)

    fun putLocationConfig(config: LocationConfig) {
        // The cache is set before the write, so later reads in this instance return this object
        // without going back to storage.
        _locationConfig = config
        prefs.putObject(KEY_LOCATION_CONFIG, config)
    }

    fun isLocationConfigSaved(): Boolean {
        return prefs.contains(KEY_LOCATION_CONFIG)
    }

    /**
     * Stays null until putLocationConfig runs, because nothing here fills it from storage; until
     * then each read goes to prefs.
     */
    private var _locationConfig: LocationConfig? = null
    fun getLocationConfig(): LocationConfig? {
        // A cached value always wins over the stored copy.
        _locationConfig?.let { return it }
        return prefs.getObject(KEY_LOCATION_CONFIG)
    }

    fun putEventGeoFences(value: List<BalconyGeoFence>) {
        prefs.putObject(KEY_EVENT_GEOFENCES, value)
    }

    fun getEventGeoFences(): List<BalconyGeoFence>? {
        // Gson needs the parameterised List<BalconyGeoFence> type because the element type is
        // erased at runtime; with it, the elements come back as BalconyGeoFence objects rather
        // than generic maps.
        val listType: Type = TypeToken.getParameterized(
                List::class.java, BalconyGeoFence::class.java).type
        // A missing key gives null, not an empty list.
        val json = prefs.getString(KEY_EVENT_GEOFENCES, null) ?: return null
        return try {
            prefs.gson.fromJson(json, listType)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    /**
     * Update and return true if the value is more recent than the one already saved
     */
    fun putLastLocalLocation(value: SimpleLocationObject): Boolean {
        // Equal timestamps are rejected: if the stored measuredAt is 1000, a new value at 1000
        // returns false and is not saved, while 1001 is saved and returns true; with nothing
        // stored, the value is always written.
        getLastLocalLocation()?.let { lastLoc ->
            if (lastLoc.measuredAt >= value.measuredAt) return false
        }
        prefs.putObject(KEY_LAST_LOCATION_LOCAL, value)
        return true
    }

    fun getLastLocalLocation(): SimpleLocationObject? {
        return prefs.getObject(KEY_LAST_LOCATION_LOCAL)
    }

    fun putManualLocation(value: SimpleLocationObject) {
        prefs.putObject(KEY_MANUAL_LOCATION, value)
    }

    fun getManualLocation(): SimpleLocationObject? {
        return prefs.getObject(KEY_MANUAL_LOCATION)
    }

    fun putPrivacyMode(mode: PrivacyMode) {
        prefs.putEnum(KEY_PRIVACY_MODE, mode)
    }

    fun getPrivacyMode(): PrivacyMode? {
        return prefs.getEnum(KEY_PRIVACY_MODE)
    }

    fun putMigrationCompletedVersion(migrateVersion: Int) {
        prefs.putInt(KEY_MIGRATE_VERSION, migrateVersion)
    }

    fun getMigrationCompletedVersion(): Int {
        // A result of 0 means no migration version has been recorded yet.
        return prefs.getInt(KEY_MIGRATE_VERSION, 0)
    }

    companion object {
        const val PREF_NAME = "LocationSessionDataSource"
        private const val KEY_LOCATION_CONFIG = "LOCATION_CONFIG"
        private const val KEY_LAST_LOCATION_LOCAL = "LAST_LOCATION_LOCAL"
        private const val KEY_EVENT_GEOFENCES = "EVENT_GEOFENCES"
        private const val KEY_MANUAL_LOCATION = "MANUAL_LOCATION"
        private const val KEY_MIGRATE_VERSION = "MIGRATE_VERSION"
        private const val KEY_PRIVACY_MODE = "PRIVACY_MODE"
    }

}
