package com.talvezo.vioozersdk.location

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.talvezo.vioozersdk.BalconySdk
import java.util.concurrent.TimeUnit

/**
 * Once a day: sends the due permission reminder while a permission is missing, and reports a
 * changed permission state to the server. A failed report fails this run; the next run sends it
 * again.
 */
class PermissionCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val checker = BalconySdk.permissionsChecker
        val state = checker.getPermissionState()
        val missing = listOf(
            state.notificationPermissionsState,
            state.deviceLocationPermissionState,
            state.physicalActivityPermissionState,
            state.bgActivityPermissionState,
            state.exactAlarmPermissionState
        ).any { it?.isApproved() != true }
        if (missing) {
            checker.sendPermissionsNotification()
        }
        checker.updatePermissionState(state).blockingAwait()
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "PermissionCheckWorker"

        fun enqueuePeriodicWorker(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<PermissionCheckWorker>(1, TimeUnit.DAYS).build()
            )
        }

        fun cancelPeriodicWorker(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
