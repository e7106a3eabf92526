package com.talvezo.vioozersdk.network.models

/**
 * A point of an event the user is pointed to: a focus point or an evacuation point.
 */
data class ServerFocusPoint(
    val id: String,
    val name: String,
    val type: FocusPointType,
    val lat: Double,
    val lon: Double
)
