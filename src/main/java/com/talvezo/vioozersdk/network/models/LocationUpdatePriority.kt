package com.talvezo.vioozersdk.network.models

/**
 * Priority of a location request in LocationConfig, read by Gson under the constant name.
 */
enum class LocationUpdatePriority {
    PRIORITY_HIGH_ACCURACY,
    PRIORITY_BALANCED_POWER_ACCURACY,
    PRIORITY_LOW_POWER,
    PRIORITY_PASSIVE
}
