package com.talvezo.vioozersdk.ar

/**
 * Which live chat ChatLaunchHelper opens: the AR chat, the legacy chat, an error prompt after a bad
 * AR session, or the unsupported prompt.
 */
enum class LiveStreamAvailability {
    ARCORE,
    ERROR,
    LEGACY,
    LEGACY_UNKNOWN
}
