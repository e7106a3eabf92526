package com.talvezo.vioozersdk.util

/**
 * The app's permissions at one moment; stored as JSON and compared by value.
 */
data class AppPermissionsState(
    var notificationPermissionsState: PermissionState? = null,
    var deviceLocationPermissionState: PermissionState? = null,
    var physicalActivityPermissionState: PermissionState? = null,
    var bgActivityPermissionState: PermissionState? = null,
    var exactAlarmPermissionState: PermissionState? = null
)
