package com.talvezo.vioozersdk.network.models

/**
 * Legacy login: the user id with its settings (config) token.
 */
data class UserSession(
    val userId: String,
    val settingsToken: String
)
