package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * One chat message of an event; timestamp is epoch milliseconds.
 */
data class ServerChatMessage(
    val id: String,
    val origin: String,
    val type: String,
    val subtype: String?,
    val timestamp: Long,
    @SerializedName("event_id") val eventID: String,
    val text: String?,
    @SerializedName("user_id") val userID: String?,
    @SerializedName("display_name") val displayName: String?
)
