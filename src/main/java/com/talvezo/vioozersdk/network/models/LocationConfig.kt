package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName
import com.talvezo.vioozersdk.location.models.BalconyLocActivityState

/**
 * Configuration details of the Location service
 */
data class LocationConfig(
    /**
     * true - if we need to track location of the device in the background
     */
    @SerializedName("strategyBg")
    val strategyBackgroundEnabled: Boolean = true,

    /**
     * true - if we need to track location of the device in the foreground
     * Basically when app is running with status bar details
     */
    @SerializedName("strategyFg")
    val strategyForegroundEnabled: Boolean = true,

    /**
     * Time to live for location value to be fresh when app is running with
     * status bar details
     */
    @SerializedName("foregroundTtl")
    var foregroundTTLSeconds: Int? = null,

    /**
     * Short time to live for location value to be fresh when app is running with
     * status bar details
     */
    @SerializedName("foregroundTtlShort")
    var foregroundTTLShortSeconds: Int? = null,

    /**
     * Priority for foreground location tracking
     */
    var foregroundLocationRequestPriority: LocationUpdatePriority? = null,

    /**
     * Force use of given TTL for foreground location tracking
     */
    @SerializedName("forceForegroundTtl")
    val forceForegroundTTL: Boolean = false,

    /**
     * Priority for background location tracking
     */
    var backgroundLocationRequestPriority: LocationUpdatePriority? = null,

    /**
     * Interval for background location update
     */
    @SerializedName("bgLocationUpdateInterval")
    val backgroundLocationUpdateIntervalSeconds: Int? = null,

    /**
     * Fastest interval for background location update
     */
    @SerializedName("bgLocationUpdateIntervalFastest")
    val backgroundLocationUpdateIntervalFastestSeconds: Int? = null,

    /**
     * true - enqueue background location tracking uploads
     */
    val backgroundLocationEnqueueUpload: Boolean = false,

    /**
     * true - start alarm strategy for location tracking
     */
    @SerializedName("strategyAlarm")
    val strategyAlarmEnabled: Boolean = true,

    /**
     * true - start awareness strategy for location detection
     */
    @SerializedName("strategyAwareness")
    val strategyAwarenessEnabled: Boolean = true,

    /**
     * true - start geofences of an activity
     */
    @SerializedName("strategyTrackingGeofences")
    val strategyGeoFenceEnabled: Boolean = true,

    /**
     * Intervals for alarm location
     */
    @SerializedName("alarmInterval")
    var alarmIntervalSeconds: Int? = null,

    /**
     * Dwell time for geofence
     */
    @SerializedName("geofenceDwell")
    var geoFenceDwellSeconds: Int? = null,

    /**
     * true - dynamic geofences for tracking will perform actions in background
     */
    @SerializedName("strategyTrackingGeofenceUseBg")
    var strategyGeoFenceBackground: Boolean = false,

    /**
     * true - dynamic geofences for event will perform actions in background
     */
    @SerializedName("strategyEventGeofenceUseBg")
    var strategyEventGeoFenceBackground: Boolean = false,

    /**
     * comma separated list of awareness activity state keys allowed
     * in the foreground; null allows every state
     */
    var awarenessFencesForeground: String?,

    /**
     * comma separated list of awareness activity state keys allowed
     * to trigger actions; null allows every state
     */
    var awarenessFencesTrigger: String?,

    /**
     * dwell time of user activity state in seconds for avoiding narrow location changes
     */
    @SerializedName("awarenessDwell")
    var awarenessDwellSeconds: Int = 0,

    /**
     * whether the dwell time need to be bypassed when user connected to a wifi
     */
    val wifiAwarenessDwellBypass: Boolean = false,

    /**
     * awareness interval when user is stationary
     */
    val awarenessLocationIntervalStill: Int? = null,

    /**
     * multiplier for interval as per user activity
     */
    val awarenessLocationIntervalMultiplier: Double? = null,

    /**
     * bypass dwell time for awareness when state is unknown
     */
    val awarenessDwellUnknownBypass: Boolean = false,

    /**
     * true - can handle awareness in the background
     */
    var strategyAwarenessBackground: Boolean = false,

    /**
     * reduce awareness noise in background
     */
    val awarenessReduceNoise: Boolean = false,

    /**
     * this interval is only for when app is in the foreground
     * with live chat strategy is used as the core location strategy
     */
    @SerializedName("foregroundLocationInterval")
    val foregroundChatLocationIntervalSeconds: Int? = null,
    /**
     * when true event strategy is enabled in the foreground
     */
    val activeEventEnableForeground: Boolean? = null,

    /**
     * true shows the notification
     */
    val configNotification: Boolean = false
) {

    // Returns true when the given state may be acted on in the foreground, using the comma
    // separated keys in awarenessFencesForeground.
    fun isAwarenessActivityOnForegroundWhitelist(activityState: BalconyLocActivityState): Boolean {
        val list = awarenessFencesForeground
        // A null list means no filter is configured, so every state passes; only a non-null list
        // can reject a state.
        return if (list == null) {
            true
        } else {
            // Entries are passed to stateForKey exactly as split, with no trimming, so spaces
            // around a comma stay part of the key. For "a,b" the keys checked are "a" and "b"; for
            // "a, b" they are "a" and " b".
            val states = list.split(',')
            for (state in states) {
                // Returns on the first entry that maps to the given state, so duplicate keys and
                // the order of entries do not change the result.
                if (BalconyLocActivityState.stateForKey(state) == activityState) {
                    return true
                }
            }
            // Reached only when no entry maps to the state, including a non-null list whose every
            // key fails to match.
            false
        }
    }

    // Same rule as the foreground check, applied to awarenessFencesTrigger to decide whether a
    // state may trigger actions.
    fun isAwarenessActivityOnTriggerWhitelist(activityState: BalconyLocActivityState): Boolean {
        val list = awarenessFencesTrigger
        // A null trigger list lets every state trigger actions.
        return if (list == null) {
            true
        } else {
            // Keys are used as split, without trimming, and the first entry that matches returns
            // true.
            val states = list.split(',')
            for (state in states) {
                if (BalconyLocActivityState.stateForKey(state) == activityState) {
                    return true
                }
            }
            false
        }
    }
}
