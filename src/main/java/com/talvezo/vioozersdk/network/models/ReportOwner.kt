package com.talvezo.vioozersdk.network.models

/**
 * A party a report can be sent to.
 */
data class ReportOwner(
    val id: Int,
    val name: String
)
