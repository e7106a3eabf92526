package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * Credentials for an event's live video session.
 */
data class LiveSessionResponse(
    @SerializedName("api_key") val apiKey: String,
    @SerializedName("session_id") val sessionId: String,
    val token: String
)
