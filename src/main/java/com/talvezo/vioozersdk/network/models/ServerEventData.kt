package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * An event as the server returns it, with its focus points.
 */
data class ServerEventData(
    @SerializedName("event_id") val eventID: String,
    val name: String?,
    @SerializedName("focus_points") val focusPoints: List<ServerFocusPoint>?
)
