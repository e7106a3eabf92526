package com.talvezo.vioozersdk.network.models

/**
 * The account status the server reports for the user.
 */
data class UserStatus(
    val status: String
)
