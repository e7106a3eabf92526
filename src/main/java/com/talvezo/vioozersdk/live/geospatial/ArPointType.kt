/*
 * Tells an ArPoint's focus places apart from its evacuation points.
 */
package com.talvezo.vioozersdk.live.geospatial

enum class ArPointType {
    FOCUS,
    EVAC
}
