package com.talvezo.vioozersdk.live

/**
 * The live chat's selected tab: the live (AR or camera) view or the chat.
 */
enum class TabSelectedState {
    LIVE,
    CHAT
}
