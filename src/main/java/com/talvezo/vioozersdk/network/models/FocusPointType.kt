package com.talvezo.vioozersdk.network.models

/**
 * Kind of a focus point: a point of interest or an evacuation point.
 */
enum class FocusPointType {
    FOCUS,
    EVAC
}
