package com.talvezo.vioozersdk.network.models

/**
 * Permission states as the server knows them: enabled/not_enabled for notifications, the upper-case
 * ones for location.
 */
enum class ServerPermissionState {
    enabled,
    not_enabled,
    UNKNOWN,
    ALWAYS,
    FOREGROUND,
    DENIED
}
