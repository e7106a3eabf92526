package com.talvezo.vioozersdk.network.models

/**
 * Where the organisation's resources bundle lives, and its version.
 */
data class BalconyResourcesConfig(
    val version: Int,
    val url: String
)
