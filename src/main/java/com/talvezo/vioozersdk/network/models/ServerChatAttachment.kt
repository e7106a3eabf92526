package com.talvezo.vioozersdk.network.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * The JSON "id" is read into key; every field may be null, so callers check before use.
 */
data class ServerChatAttachment(
    @SerializedName("id") val key: String?,
    val type: BalconyChatAttachmentType?,

    /**
     * Type of 'data' object varies, depending on attachment type.
     */
    val data: JsonObject?
)
