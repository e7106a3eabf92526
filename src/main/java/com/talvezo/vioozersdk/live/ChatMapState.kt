package com.talvezo.vioozersdk.live

/**
 * Whether the live chat's map pane is open.
 */
enum class ChatMapState {
    ON,
    OFF
}
