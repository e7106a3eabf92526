package com.talvezo.vioozersdk.network.models

/**
 * Media storage settings; s3MediaPath is the base URL of chat media.
 */
data class S3ConfigObject(
    val s3MediaPath: String
)
