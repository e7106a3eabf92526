package com.talvezo.vioozersdk.network.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A chat post the user sent, kept in the local table LocalUserChatPost (schema in BalconyDB_Impl).
 * The media fields (filename, path, type, durationInS, isFromGallery, thumbPath) describe an
 * attached photo or video.
 */
@Entity(
    indices = [Index(value = ["eventID", "timestamp"]), Index(value = ["offlineEventUUID", "timestamp"])]
)
data class LocalUserChatPost(
    @PrimaryKey val id: String,
    val timestamp: Long,
    val offlineEventUUID: String? = null,
    val eventID: String? = null,
    val userID: String,
    val text: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val altitude: Double? = null,
    val accuracy: Double? = null,
    val altAccuracy: Double? = null,
    val locationMeasuredAt: Long? = null,
    val attachmentID: String? = null,
    val isFirstReportMessage: Boolean,
    val latManual: Double? = null,
    val lonManual: Double? = null,
    val filename: String? = null,
    val path: String? = null,
    val type: String? = null,
    val durationInS: Int? = null,
    val isFromGallery: Boolean? = null,
    val thumbPath: String? = null
)
