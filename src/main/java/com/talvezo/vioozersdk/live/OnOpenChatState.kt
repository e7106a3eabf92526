package com.talvezo.vioozersdk.live

/**
 * What the live chat shows when it opens: the messages or the live view. Passed in the launch
 * intent by name.
 */
enum class OnOpenChatState {
    MESSAGE,
    LIVE
}
