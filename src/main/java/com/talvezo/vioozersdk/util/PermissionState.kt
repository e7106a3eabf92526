package com.talvezo.vioozersdk.util

/**
 * State of one device permission. NOT_NEEDED: this OS version does not ask for it at runtime.
 * LIMITED: partly granted (location in the foreground only).
 */
enum class PermissionState {
    GRANTED,
    LIMITED,
    DENIED,
    NOT_NEEDED;

    /**
     * True when the permission gives the app all it asks for.
     */
    fun isApproved(): Boolean = this == GRANTED || this == NOT_NEEDED
}
