/*
 * Tests PermissionsChecker against a local ApiServer and Robolectric's notification, alarm and
 * power shadows. It covers how five permission states are read and when reminders are posted,
 * based on a stored timestamp of when a permission went missing. It also covers when the single
 * initial notification may go out, and that only changed state is reported to the server. The
 * periodic PermissionCheckWorker is driven through WorkManager's test driver to check the path
 * from worker to notification and server report. Each test signs in user u1 with reminders on and
 * stops the server afterwards.
 */
package com.talvezo.vioozersdk.util

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.app.vioozerapp.about.AboutActivity
import com.belnenor.vioozersdk.R
import com.google.gson.Gson
import com.talvezo.vioozersdk.BalconySdk
import com.talvezo.vioozersdk.location.PermissionCheckWorker
import com.talvezo.vioozersdk.network.BalconyApiService
import com.talvezo.vioozersdk.network.models.UIConfig
import com.talvezo.vioozersdk.repository.UserSessionDataSource
import com.talvezo.vioozersdk.util.PermissionState.DENIED
import com.talvezo.vioozersdk.util.PermissionState.GRANTED
import com.talvezo.vioozersdk.util.PermissionState.LIMITED
import com.talvezo.vioozersdk.util.prefs.BalconyPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import stubs.api.ApiServer

@RunWith(RobolectricTestRunner::class)
class PermissionsCheckerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    private val server = ApiServer.start()
    private val users = UserSessionDataSource(ctx, BalconyPrefs(ctx, gson), gson)
    private val notifications = ctx.getSystemService(NotificationManager::class.java)
    /**
     * One day in milliseconds, used to place the stored timestamp just before or after the 3- and
     * 7-day marks.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * The url parameter lets a test point the API service at an address that cannot be reached.
     */
    private fun checker(url: String = server.url) =
        PermissionsChecker(ctx, gson, NotificationHelper(ctx), users, BalconyApiService.create(url, gson))

    /** Titles of the notifications posted since the last call. */
    private fun posted(): List<String> = shadowOf(notifications).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE)!! }.also { notifications.cancelAll() }

    /** What the server holds for the user, one "name:previous>current" per permission. */
    private fun reported() = server.permissions("u1")!!["permissions"].asJsonArray.map {
        // Each entry becomes "name:previous>state", so one string compares both states. The !!
        // fails the test if the server holds nothing for u1.
        it.asJsonObject.run { "${get("name").asString}:${get("previous_state").asString}>${get("state").asString}" }
    }

    /**
     * A synchronous executor makes enqueued work run on the calling thread. The periodic worker is
     * then enqueued under its unique name.
     */
    private fun workManager(): WorkManager {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        PermissionCheckWorker.enqueuePeriodicWorker(ctx)
        return WorkManager.getInstance(ctx)
    }

    /**
     * single() also asserts that exactly one work item exists under the unique name.
     */
    private fun WorkManager.work() = getWorkInfosForUniqueWork(PermissionCheckWorker.WORK_NAME).get().single()

    @Before
    fun signIn() {
        // A signed-in user with reminders enabled is the precondition for every notification
        // below.
        users.putUserId("u1").blockingAwait()
        users.putUIConfig(UIConfig(showPermissionReminders = true))
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun periodicWorkerRemindsAndReportsThroughTheSdk() {
        // The worker reaches the server through BalconySdk, so the SDK's base URL is pointed at
        // this server first.
        BalconySdk.balconyPrefs.baseUrl = server.url
        val wm = workManager()
        // Marking the period delay as met runs the worker synchronously before the next line.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setPeriodDelayMet(wm.work().id)

        // With nothing granted, the report holds two entries: notifications unchanged at
        // not_enabled, and location moving from UNKNOWN to DENIED.
        assertEquals(listOf("app_notifications:not_enabled>not_enabled", "app_location:UNKNOWN>DENIED"), reported())
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals(ctx.getString(R.string.notification_permission_primary_2),
            notification.extras.getString(Notification.EXTRA_TITLE))
        // The reminder's tap target is AboutActivity.
        assertEquals(AboutActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun readsEachPermission() {
        // Exact alarms are disallowed so that all five states start as DENIED.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(AppPermissionsState(DENIED, DENIED, DENIED, DENIED, DENIED), checker().getPermissionState())
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Fine location alone gives LIMITED in the second slot. The third slot stays DENIED until
        // background location and activity recognition are granted.
        assertEquals(AppPermissionsState(GRANTED, LIMITED, DENIED, GRANTED, GRANTED), checker().getPermissionState())
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        assertEquals(AppPermissionsState(GRANTED, GRANTED, GRANTED, GRANTED, GRANTED), checker().getPermissionState())
    }

    @Test
    fun remindersFollowTheScheduleAndTheLastCancelsTheWorker() {
        val wm = workManager()
        val checker = checker()
        val store = ctx.getSharedPreferences(PermissionsChecker.PREF_NAME, Context.MODE_PRIVATE)
        // deniedAgo rewrites the missing-since timestamp to lie ms in the past, standing for
        // elapsed time.
        fun deniedAgo(ms: Long) = store.edit()
            .putLong(PermissionsChecker.KEY_PERMISSION_MISSING_TIMESTAMP, System.currentTimeMillis() - ms).commit()
        val reminder = ctx.getString(R.string.notification_permission_primary_2)
        val last = ctx.getString(R.string.notification_permission_primary)

        // The first call, with no stored timestamp, posts the reminder. An immediate repeat posts
        // nothing.
        checker.sendPermissionsNotification()
        assertEquals(listOf(reminder), posted())
        checker.sendPermissionsNotification()
        assertEquals(listOf<String>(), posted())
        // One minute short of three days still posts nothing. One minute past three days posts the
        // reminder again, and only once.
        deniedAgo(3 * day - 60_000)
        checker.sendPermissionsNotification()
        assertEquals(listOf<String>(), posted())
        deniedAgo(3 * day + 60_000)
        checker.sendPermissionsNotification()
        assertEquals(listOf(reminder), posted())
        checker.sendPermissionsNotification()
        assertEquals(listOf<String>(), posted())
        // The periodic work stays enqueued after the three-day reminder.
        assertEquals(WorkInfo.State.ENQUEUED, wm.work().state)
        // Past seven days a different, final notification is posted and the periodic work is
        // cancelled. Later calls stay silent.
        deniedAgo(7 * day + 60_000)
        checker.sendPermissionsNotification()
        assertEquals(listOf(last), posted())
        assertEquals(WorkInfo.State.CANCELLED, wm.work().state)
        checker.sendPermissionsNotification()
        assertEquals(listOf<String>(), posted())
    }

    @Test
    fun initialNotificationAtMostOnceNeverAfterAnInAppDenialNoneWithRemindersOff() {
        val store = ctx.getSharedPreferences(PermissionsChecker.PREF_NAME, Context.MODE_PRIVATE)
        // Returns true only the first time, and just one notification is posted across both calls.
        assertTrue(checker().sendInitialNotification())
        assertFalse(checker().sendInitialNotification())
        assertEquals(listOf(ctx.getString(R.string.notification_permission_primary_2)), posted())

        // Clearing the checker's preferences resets its once-only state before the next case.
        store.edit().clear().commit()
        // After an in-app denial the initial notification is refused, even with an otherwise empty
        // store.
        checker().setPermissionDeniedInApp()
        assertFalse(checker().sendInitialNotification())
        assertEquals(listOf<String>(), posted())

        store.edit().clear().commit()
        // With reminders off, nothing is posted and no missing-since timestamp is recorded.
        users.putUIConfig(UIConfig(showPermissionReminders = false))
        checker().sendPermissionsNotification()
        assertEquals(listOf<String>(), posted())
        assertFalse(store.contains(PermissionsChecker.KEY_PERMISSION_MISSING_TIMESTAMP))
    }

    @Test
    fun sendsOnlyChangedStateAndKeepsTheOldOneWhenThePutFails() {
        // The updatePermissionState call below throws for this address, so offline acts as a
        // server that cannot be reached.
        val offline = checker("http://127.0.0.1:1/")
        val denied = checker().getPermissionState()
        checker().updatePermissionState(denied).blockingAwait()
        assertEquals(listOf("app_notifications:not_enabled>not_enabled", "app_location:UNKNOWN>DENIED"), reported())
        // Unchanged state completes even offline, so no request is made when nothing differs from
        // the last sent state.
        offline.updatePermissionState(denied).blockingAwait()

        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val limited = checker().getPermissionState()
        // The failed PUT throws. The later report still shows DENIED as the previous state, so a
        // failed send does not replace the last sent state.
        assertThrows(RuntimeException::class.java) { offline.updatePermissionState(limited).blockingAwait() }
        checker().updatePermissionState(limited).blockingAwait()
        assertEquals(listOf("app_notifications:not_enabled>not_enabled", "app_location:DENIED>FOREGROUND"), reported())
    }
}
