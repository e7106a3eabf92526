/*
 * Defines five privacy modes and maps each one to a drawable resource and a string resource from
 * the imported R class. Both mappings use an exhaustive when over the enum, so adding a mode will
 * not compile until both functions handle it.
 */
package com.talvezo.vioozersdk.network.models

import com.belnenor.vioozersdk.R

enum class PrivacyMode {
    OFF_GRID,
    GHOST,
    ACTIVE,
    EMERGENCY,
    MANUAL
}

/**
 * Returns the drawable resource ID for this mode.
 */
fun PrivacyMode.iconRes(): Int {
    return when (this) {
        PrivacyMode.OFF_GRID -> R.drawable.privacy_mode_offgrid
        PrivacyMode.GHOST -> R.drawable.privacy_mode_ghost
        PrivacyMode.ACTIVE -> R.drawable.privacy_mode_active
        PrivacyMode.EMERGENCY -> R.drawable.privacy_mode_emergency
        PrivacyMode.MANUAL -> R.drawable.privacy_mode_manual
    }
}

/**
 * Returns the string resource ID for this mode's name.
 */
fun PrivacyMode.nameRes(): Int {
    return when (this) {
        PrivacyMode.OFF_GRID -> R.string.pshield_name_offgrid
        PrivacyMode.GHOST -> R.string.pshield_name_ghost
        PrivacyMode.ACTIVE -> R.string.pshield_name_active
        PrivacyMode.EMERGENCY -> R.string.pshield_name_emergency
        PrivacyMode.MANUAL -> R.string.pshield_name_manual
    }
}
