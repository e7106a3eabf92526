/*
 * Gson fills id, status and eventID, which is read from the JSON key event_id.
 */
package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

data class PostUserChatMessageResponse(
    val id: String,
    val status: String,
    @SerializedName("event_id") val eventID: String
)
