/*
 * Builds and posts the SDK's notification. sendNotification makes sure the channel exists and then
 * posts under a fixed id, so a new notification takes the old one's place. getLaunchPendingIntent
 * supplies a tap action that opens the host app.
 */
package com.talvezo.vioozersdk.util

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.belnenor.vioozersdk.R

/**
 * Posts the SDK's notifications on its one channel.
 */
class NotificationHelper(private val context: Context) {

    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Each call replaces the previous notification. Without the notification permission the
     * system drops it.
     */
    @SuppressLint("MissingPermission")
    fun sendNotification(
        pendingIntent: PendingIntent,
        largeIcon: Bitmap?,
        primaryText: String,
        secondaryText: String
    ) {
        // This runs on every call so the channel exists before the first notify. Android keeps one
        // channel per id, so repeat calls add none, and below Android O the compat call does
        // nothing.
        notificationManager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.notification_channel_name))
                .build()
        )
        // setAutoCancel removes the notification once the user taps it and the content intent
        // fires.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(largeIcon)
            .setContentTitle(primaryText)
            .setContentText(secondaryText)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Opens the app at its launcher activity.
     */
    fun getLaunchPendingIntent(): PendingIntent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent. FLAG_IMMUTABLE gives the mutability that Android S and later require.
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        const val CHANNEL_ID = "balcony"
        const val NOTIFICATION_ID = 1
    }
}
