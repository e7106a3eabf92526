package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * An event as the server returns it; the live chat reads its focus points.
 */
data class ServerEventData(
    @SerializedName("focus_points") val focusPoints: List<ServerFocusPoint>?
)
