package com.talvezo.vioozersdk.util

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

/**
 * Reads single device permissions and settings.
 */
object PermissionsHelper {

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun isForegroundLocationPermissionEnabled(context: Context): Boolean =
        isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Below Android Q fine location alone gives background access.
     */
    fun isBackgroundLocationPermissionEnabled(context: Context): Boolean =
        isForegroundLocationPermissionEnabled(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    fun getIsIgnoringBatteryOptimizations(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Exact alarms need the user's consent from Android S, the only versions the caller asks on.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    fun getIsAlarmsEnabled(context: Context): Boolean =
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    /**
     * The AR live chat films and records sound.
     */
    fun isArPermissionsEnabled(context: Context): Boolean =
        isGranted(context, Manifest.permission.CAMERA) && isGranted(context, Manifest.permission.RECORD_AUDIO)
}
