/*
 * Reads the app's runtime permissions, sends reminder notifications while they are missing, and
 * reports permission changes to the server. All reminder state sits in one BasePrefs store: a
 * first-missing timestamp, a denied-in-app flag and one sent flag per notification, so each of the
 * initial, first and second notifications goes out at most once. sendPermissionsNotification is
 * the entry point for reminders and moves from initial to first to second as days pass since the
 * timestamp. getPermissionState builds a snapshot, and updatePermissionState compares it with the
 * last snapshot saved after a successful server PUT, so an unchanged snapshot causes no request.
 */
package com.talvezo.vioozersdk.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belnenor.vioozersdk.R
import com.talvezo.vioozersdk.location.PermissionCheckWorker
import com.talvezo.vioozersdk.network.BalconyApiService
import com.talvezo.vioozersdk.network.models.PermissionName
import com.talvezo.vioozersdk.network.models.ServerPermissionState
import com.talvezo.vioozersdk.network.models.UserPermissionState
import com.talvezo.vioozersdk.network.models.UserPermissionsPutObject
import com.talvezo.vioozersdk.repository.BasePrefs
import com.talvezo.vioozersdk.repository.UserSessionDataSource
import com.talvezo.vioozersdk.util.log.BLog
import io.reactivex.Completable
import kotlin.time.Duration.Companion.days
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class PermissionsChecker(
    val context: Context,
    val gson: Gson,
    val notificationHelper: NotificationHelper,
    val userSessionDataSource: UserSessionDataSource,
    val apiService: BalconyApiService,
) {
    /**
     * Every key in the companion object is read and written through this one store, opened under
     * PREF_NAME.
     */
    private val prefs = BasePrefs(PREF_NAME, context, gson)

    fun isForegroundLocationPermissionEnabled(): Boolean {
        return (ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * From Q on, background access counts only when both fine and background location are granted;
     * earlier versions have no separate background permission, so fine location alone is enough.
     */
    fun isBackgroundLocationPermissionEnabled(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Marks that permissions were refused inside the app, which stops sendInitialNotification from
     * posting; an existing timestamp is kept so the reminder intervals still count from the first
     * time permissions went missing.
     */
    fun setPermissionDeniedInApp() {
        if (prefs.getLong(KEY_PERMISSION_MISSING_TIMESTAMP, 0) == 0L) {
            prefs.putLong(KEY_PERMISSION_MISSING_TIMESTAMP, System.currentTimeMillis())
        }
        prefs.putBoolean(KEY_PERMISSION_DENIED_IN_APP, true)
    }

    fun sendPermissionsNotification() {
        val showPermissionNotifications =
            userSessionDataSource.getUIConfig().showPermissionReminders
        // Nothing is recorded or sent when the UI config turns reminders off.
        if (showPermissionNotifications) {
            val deniedInitial =
                prefs.getLong(KEY_PERMISSION_MISSING_TIMESTAMP, 0)

            if (deniedInitial == 0L) {
                // This is the point where user denied permissions for the first time
                prefs.putLong(KEY_PERMISSION_MISSING_TIMESTAMP, System.currentTimeMillis())
                // The timestamp is written before this call, so even when the initial notification
                // is suppressed, later calls move on to the timed reminders.
                sendInitialNotification()
            } else {
                // Missing permissions already recorded, try the follow-up reminders
                if (!showFirstNotification(deniedInitial)) {
                    // The second reminder is tried only on a call where the first did not fire, so
                    // both never go out together; with intervals of 3 and 7 days, a call on day 4
                    // sends the first, and a call on day 8 finds the first flag set and sends the
                    // second.
                    showSecondNotification(deniedInitial)
                }
            }
        }
    }

    /**
     * Returns true only when it actually posts; it stays silent if permissions were refused in the
     * app or the initial notification was already sent.
     */
    fun sendInitialNotification(): Boolean {
        val deniedInApp = prefs.getBoolean(KEY_PERMISSION_DENIED_IN_APP, false)
        val notificationPrefEnabled = prefs.getBoolean(KEY_INITIAL_NOTIFICATION, false)

        return if (deniedInApp || notificationPrefEnabled) {
            false
        } else {
            val primaryText = context.getString(R.string.notification_permission_primary_2)
            val secondaryText =
                context.getString(R.string.notification_permission_secondary_2)
            notificationHelper.sendNotification(
                notificationHelper.getLaunchPendingIntent(),
                null,
                primaryText,
                secondaryText
            )
            prefs.putBoolean(KEY_INITIAL_NOTIFICATION, true)
            true
        }
    }

    fun showFirstNotification(deniedInitial: Long): Boolean {
        val notificationFirstPrefEnabled = prefs.getBoolean(KEY_FIRST_NOTIFICATION, false)

        val firstPermissionInterval =
            userSessionDataSource.getUIConfig().firstPermissionReminderInterval

        val firstPermissionDuration = firstPermissionInterval.toDuration(DurationUnit.DAYS)

        // Elapsed time must be strictly greater than the configured days: with an interval of 3, a
        // timestamp exactly 259200000 ms old does not yet qualify.
        return if (!notificationFirstPrefEnabled && ((System.currentTimeMillis() - deniedInitial) > firstPermissionDuration.inWholeMilliseconds)) {
            val primaryText = context.getString(R.string.notification_permission_primary_2)
            val secondaryText =
                context.getString(R.string.notification_permission_secondary_2)
            notificationHelper.sendNotification(
                notificationHelper.getLaunchPendingIntent(),
                null,
                primaryText,
                secondaryText
            )
            prefs.putBoolean(KEY_FIRST_NOTIFICATION, true)
            true
        } else {
            false
        }
    }

    fun showSecondNotification(deniedInitial: Long): Boolean {
        val notificationSecondPrefEnabled =
            prefs.getBoolean(KEY_SECOND_NOTIFICATION, false)

        // Same day-based rule as the first reminder, with the duration built through the days
        // extension instead of toDuration.
        val secondPermissionInterval =
            userSessionDataSource.getUIConfig().secondPermissionReminderInterval.days


        return if (!notificationSecondPrefEnabled && ((System.currentTimeMillis() - deniedInitial) > secondPermissionInterval.inWholeMilliseconds)) {
            // This reminder uses a different string pair from the initial and first notifications.
            val primaryText = context.getString(R.string.notification_permission_primary)
            val secondaryText = context.getString(R.string.notification_permission_secondary)
            notificationHelper.sendNotification(
                notificationHelper.getLaunchPendingIntent(),
                null,
                primaryText,
                secondaryText
            )
            prefs.putBoolean(KEY_SECOND_NOTIFICATION, true)
            // The periodic PermissionCheckWorker is cancelled once this final reminder has gone
            // out.
            PermissionCheckWorker.cancelPeriodicWorker(context)
            true
        } else {
            false
        }
    }

    /**
     * Builds a fresh snapshot on each call; a permission that does not exist on the running API
     * level is reported as NOT_NEEDED rather than DENIED.
     */
    fun getPermissionState(): AppPermissionsState {
        val appPermissionsState = AppPermissionsState()

        // Notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val grantedPermission = ActivityCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (grantedPermission) {
                appPermissionsState.notificationPermissionsState = PermissionState.GRANTED
            } else {
                appPermissionsState.notificationPermissionsState = PermissionState.DENIED
            }
        } else {
            appPermissionsState.notificationPermissionsState = PermissionState.NOT_NEEDED
        }

        // Locations
        if (PermissionsHelper.isBackgroundLocationPermissionEnabled(context)) {
            appPermissionsState.deviceLocationPermissionState = PermissionState.GRANTED
        } else if (PermissionsHelper.isForegroundLocationPermissionEnabled(context)) {
            appPermissionsState.deviceLocationPermissionState = PermissionState.LIMITED
        } else {
            appPermissionsState.deviceLocationPermissionState = PermissionState.DENIED
        }

        // Activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val grantedPermission = ActivityCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
            if (grantedPermission) {
                appPermissionsState.physicalActivityPermissionState = PermissionState.GRANTED
            } else {
                appPermissionsState.physicalActivityPermissionState = PermissionState.DENIED
            }
        } else {
            appPermissionsState.physicalActivityPermissionState = PermissionState.NOT_NEEDED
        }

        // BG activity
        if (PermissionsHelper.getIsIgnoringBatteryOptimizations(context)) {
            appPermissionsState.bgActivityPermissionState = PermissionState.GRANTED
        } else {
            appPermissionsState.bgActivityPermissionState = PermissionState.DENIED
        }

        // Exact Alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionsHelper.getIsAlarmsEnabled(context)) {
                appPermissionsState.exactAlarmPermissionState = PermissionState.GRANTED
            } else {
                appPermissionsState.exactAlarmPermissionState = PermissionState.DENIED
            }
        } else {
            appPermissionsState.exactAlarmPermissionState = PermissionState.NOT_NEEDED
        }

        return appPermissionsState
    }

    /**
     * Reads previously saved state if exists and compares to new, in case it's the same does not
     * send update to server, otherwise sends update to server, used for when a permission changes
     */
    fun updatePermissionState(
        appPermissionsState: AppPermissionsState
    ): Completable {
        // Unparseable saved state is treated as missing
        val prevSavedState: AppPermissionsState? =
            prefs.getString(KEY_PERMISSIONS_STATE, null)?.let { json ->
                try {
                    prefs.gson
                        .fromJson(
                            json,
                            AppPermissionsState::class.java
                        )
                } catch (e: JsonSyntaxException) {
                    null
                }
            }

        // update prev state if needed
        return if (prevSavedState == null || (appPermissionsState != prevSavedState)) {
            // Server update with diff between prev state and latest
            putPermissionsUpdate(appPermissionsState, prevSavedState)
        } else {
            // Equal snapshots complete at once without any network call or prefs write.
            Completable.complete()
        }
    }

    /**
     * put permissions update, and save updated state in prefs
     */
    private fun putPermissionsUpdate(
        newState: AppPermissionsState,
        prevSavedState: AppPermissionsState?,
    ): Completable {
        // Only notification and location entries are reported, each with its previous and new
        // value; when no snapshot was saved before, the previous values come out as not_enabled
        // and UNKNOWN.
        val userPermissions = listOf(
            UserPermissionState(
                PermissionName.app_notifications,
                getNotificationPermissionState(prevSavedState),
                getNotificationPermissionState(newState)
            ), UserPermissionState(
                PermissionName.app_location,
                getLocPermissionState(prevSavedState),
                getLocPermissionState(newState)
            )
        )

        // The user id lookup feeds the PUT and ignoreElement drops the response; none of these
        // steps run until the returned Completable is subscribed.
        return userSessionDataSource.getUserId()
            .flatMap { userId ->
                apiService.putUserPermissions(
                    UserPermissionsPutObject(
                        userPermissions = userPermissions, userId = userId
                    )
                )
            }
            .ignoreElement()
            .doOnComplete {
                // The snapshot is saved only after the PUT succeeds, so a failed request leaves
                // the old snapshot in place and the next updatePermissionState call sends the
                // change again.
                prefs.putObject(KEY_PERMISSIONS_STATE, newState)
                BLog.d(
                    TAG, "update permissions success: $userPermissions"
                )
            }
    }

    /**
     * A null state, or a state whose notification entry does not report isApproved() as true, maps
     * to not_enabled.
     */
    fun getNotificationPermissionState(appPermissionsState: AppPermissionsState?): ServerPermissionState {
        return if (appPermissionsState

                ?.notificationPermissionsState?.isApproved() == true
        ) {
            ServerPermissionState.enabled
        } else {
            ServerPermissionState.not_enabled
        }
    }

    /**
     * Null maps to UNKNOWN; GRANTED, LIMITED and DENIED map to ALWAYS, FOREGROUND and DENIED, and
     * any other value such as NOT_NEEDED also reports DENIED.
     */
    fun getLocPermissionState(appPermissionsState: AppPermissionsState?): ServerPermissionState {
        return when (appPermissionsState
            ?.deviceLocationPermissionState) {
            null -> ServerPermissionState.UNKNOWN
            PermissionState.GRANTED -> ServerPermissionState.ALWAYS
            PermissionState.LIMITED -> ServerPermissionState.FOREGROUND
            PermissionState.DENIED -> ServerPermissionState.DENIED
            else -> ServerPermissionState.DENIED
        }
    }

    companion object {
        const val PREF_NAME = "PermissionsChecker"
        const val KEY_FIRST_NOTIFICATION = "KEY_FIRST_NOTIFICATION"
        const val KEY_SECOND_NOTIFICATION = "KEY_SECOND_NOTIFICATION"
        const val KEY_INITIAL_NOTIFICATION = "KEY_INITIAL_NOTIFICATION"
        /**
         * A stored value of zero under this key means no missing-permission time has been recorded
         * yet.
         */
        const val KEY_PERMISSION_MISSING_TIMESTAMP = "KEY_PERMISSION_MISSING_TIMESTAMP"
        const val KEY_PERMISSIONS_STATE = "KEY_PERMISSIONS_STATE"
        const val KEY_PERMISSION_DENIED_IN_APP = "KEY_PERMISSION_DENIED_IN_APP"


        const val TAG = "PermissionsChecker"
    }
}
