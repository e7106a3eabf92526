/*
 * Gson maps a JSON response into answerId and a nullable eventID read from the key event_id.
 */
package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

data class PostReportResponse(
    val answerId: String,
    @SerializedName("event_id")
    val eventID: String?
)
