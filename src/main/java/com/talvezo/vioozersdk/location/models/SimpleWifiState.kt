package com.talvezo.vioozersdk.location.models

/**
 * The Wi-Fi network the device was on, by name and access point.
 */
data class SimpleWifiState(
    val ssid: String?,
    val bssid: String?
)
