package com.talvezo.vioozersdk.location.models

/**
 * A circular fence around an event: centre and radius in metres.
 */
data class BalconyGeoFence(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float
)
