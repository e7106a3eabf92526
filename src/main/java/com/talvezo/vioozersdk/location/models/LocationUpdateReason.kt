package com.talvezo.vioozersdk.location.models

/**
 * Why a location upload happened; sent by name. Only appUpdate, answer and enterForeground count as
 * user-driven (mockLocations false).
 */
enum class LocationUpdateReason {
    appUpdate,
    answer,
    enterForeground,
    periodic,
    geofenceExit
}
