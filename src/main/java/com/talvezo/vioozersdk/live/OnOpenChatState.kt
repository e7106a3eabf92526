package com.talvezo.vioozersdk.live

/**
 * What the live chat shows when it opens: the messages, the live view, or the live view with the
 * map open. Passed in the launch intent by name.
 */
enum class OnOpenChatState {
    MESSAGE,
    LIVE,
    MAP
}
