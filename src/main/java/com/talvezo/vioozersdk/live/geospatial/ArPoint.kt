package com.talvezo.vioozersdk.live.geospatial

/**
 * A place shown in AR, at its latitude and longitude.
 */
data class ArPoint(
    val id: String,
    val name: String,
    val type: ArPointType,
    val latitude: Double,
    val longitude: Double
)
