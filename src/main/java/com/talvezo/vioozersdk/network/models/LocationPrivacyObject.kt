package com.talvezo.vioozersdk.network.models

/**
 * The privacy mode the upload was made under.
 */
data class LocationPrivacyObject(
    val mode: PrivacyMode
)
