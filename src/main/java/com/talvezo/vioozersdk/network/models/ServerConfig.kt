/*
 * Gson fills these classes from the server's snake_case keys into camel-case fields, and
 * toS3Config copies the connection's media path into an S3ConfigObject, which carries only that
 * path.
 */
package com.talvezo.vioozersdk.network.models

import com.google.gson.annotations.SerializedName

/**
 * The organisation's configuration as the server sends it.
 */
data class ServerConfig(
    @SerializedName("connection_config") val connectionConfig: ConnectionConfig,
    @SerializedName("report_owners") val reportOwners: List<ReportOwner>,
    @SerializedName("ui_config") val uiConfig: UIConfig
)

data class ConnectionConfig(
    @SerializedName("s3_media_path") val s3MediaPath: String
)

fun ConnectionConfig.toS3Config(): S3ConfigObject {
    return S3ConfigObject(s3MediaPath)
}
