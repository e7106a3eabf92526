/*
 * Gson maps url, ext and duration, and reads isNewMedia from the key is_new; every field is
 * nullable.
 */
package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

data class ServerChatMediaAttachmentData(
    var url: String?,
    var ext: String?,
    @SerializedName("is_new") var isNewMedia: Boolean?,
    val duration: Int?
)
