package com.talvezo.vioozersdk.network.models

/**
 * A location fix; measuredAt is the fix time in epoch milliseconds.
 */
data class SimpleLocationObject(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
    val accuracy: Float? = null,
    val altitudeAccuracy: Float? = null,
    val measuredAt: Long,
    val speed: Float? = null,
    val source: String? = null
)
