package com.talvezo.vioozersdk.network.models

/**
 * The organisation's name and images, taken from its UI config.
 */
data class OrganizationInfo(
    val name: String,
    val avatar: String?,
    val logo: String?
)

/**
 * Null when the config names no organisation.
 */
fun UIConfig.toOrgInfo(): OrganizationInfo? {
    return orgName?.let { OrganizationInfo(it, orgAvatar, orgLogo) }
}
