package com.talvezo.vioozersdk.network.models

/**
 * App and endpoint details sent with each location upload; privacyMode is the stored mode, which
 * may differ from the one the upload was made under.
 */
data class LocationMetaData(
    val appVersion: String?,
    val pushToken: String?,
    val appID: String,
    val baseUrl: String,
    val legacyEndpoints: Boolean,
    val privacyMode: PrivacyMode?
)
