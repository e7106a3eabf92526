/*
 * Gson maps one feed entry into its event ID, message count, name, timestamp text, report flag and
 * an optional list of chat messages.
 */
package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

data class ServerActivityFeedItem(
    @SerializedName("event_id") val eventID: String,
    @SerializedName("message_count") val messageCount: Int,
    @SerializedName("name") val name: String,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("is_report") var isReport: Boolean,
    @SerializedName("last_message") var lastMessage: List<ServerChatMessage>? = null
) {
    /**
     * Builds an item in code without messages, so lastMessage starts as null.
     */
    constructor(eventID: String, messageCount: Int, name: String, timestamp: String, isReport: Boolean) :
        this(eventID, messageCount, name, timestamp, isReport, null)
}
