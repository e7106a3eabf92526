package com.talvezo.vioozersdk.network.models

/**
 * Attachment types as named in the JSON.
 */
enum class BalconyChatAttachmentType {
    image,
    video,
    audio
}
