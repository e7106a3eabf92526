package com.talvezo.vioozersdk.network.models

/**
 * One location upload: the fix, the device state at sending time and the app metadata.
 */
data class LocationPostObject(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val horizontalAccuracy: Float?,
    val verticalAccuracy: Float?,
    val timestamp: Long,
    val timestampTransmission: Long,
    val speed: Float?,
    val provider: String?,
    val reason: String,
    val lastUploadedLocation: SimpleLocationObject?,
    val mockLocations: Boolean,
    val os: String,
    val userId: String,
    val isDeviceIdleMode: Boolean,
    val isPowerSaveMode: Boolean,
    val standbyBucketString: String?,
    val activityState: String,
    val volume: String,
    val batteryLevel: Float,
    val isCharging: Boolean,
    val networkType: String,
    val ipAddress: String,
    val ssid: String,
    val privacyMode: LocationPrivacyObject,
    val metaData: LocationMetaData,
    val lastGeofenceLatitude: Double?,
    val lastGeofenceLongitude: Double?,
    val lastGeofenceAccuracy: Float?
)
