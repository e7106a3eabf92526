package com.talvezo.vioozersdk.network.models

/**
 * Permission names as the server knows them.
 */
enum class PermissionName {
    app_notifications,
    app_location
}
