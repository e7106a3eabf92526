/*
 * Gathers a snapshot of device state alongside one location fix and packs it into a
 * LocationPostObject. getLocationPostObject is the entry point: it reads power and standby state
 * itself, then calls the volume, battery, charger, network, IP and SSID helpers. Each helper
 * queries an Android system service at call time and falls back to a fixed string or -1 when data
 * is missing. The only shared state is four system-service handles resolved lazily on first use,
 * so nothing is queried at construction. generateDeviceUdid and getAppVersion are not called by
 * the post builder.
 */
package com.talvezo.vioozersdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

import com.talvezo.vioozersdk.location.models.BalconyLocActivityState
import com.talvezo.vioozersdk.location.models.LocationUpdateReason
import com.talvezo.vioozersdk.network.UrlProvider
import com.talvezo.vioozersdk.network.models.LocationMetaData
import com.talvezo.vioozersdk.network.models.LocationPostObject
import com.talvezo.vioozersdk.network.models.LocationPrivacyObject
import com.talvezo.vioozersdk.network.models.PrivacyMode
import com.talvezo.vioozersdk.network.models.SimpleLocationObject
import com.talvezo.vioozersdk.repository.LocationSessionDataSource
import com.talvezo.vioozersdk.util.prefs.BalconyPrefs
import com.talvezo.vioozersdk.util.prefs.BalconyUnsecuredPrefs

import java.math.BigInteger
import java.security.SecureRandom

/**
 * Keeps no mutable state of its own; every getter re-reads the system on each call, so two calls
 * can return different values.
 */
class LocationMetaDataCollector(
    private val context: Context,
    val prefs: BalconyPrefs,
    val unsecuredPrefs: BalconyUnsecuredPrefs,
    val urlProvider: UrlProvider,
    val locationSessionDataSource: LocationSessionDataSource
) {

    /**
     * Resolved from the application context on first access and reused afterwards; the
     * connectivity and audio fields below follow the same lazy pattern.
     */
    private val wifiManager: WifiManager by lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    private val connectivityManager: ConnectivityManager by lazy {
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val audioManager: AudioManager by lazy {
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Unlike the other lazy managers, this one is looked up on the given context rather than its
     * application context.
     */
    private val telephonyManager: TelephonyManager by lazy {
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    /**
     * The reason decides the mockLocations flag, and a null manualLocation leaves all three
     * lastGeofence fields null. timestamp is when the fix was measured, while
     * timestampTransmission is the wall-clock time at which this object is built.
     */
    fun getLocationPostObject(
        userId: String,
        location: SimpleLocationObject,
        manualLocation: SimpleLocationObject?,
        reason: LocationUpdateReason,
        activityState: BalconyLocActivityState,
        privacyMode: PrivacyMode,
    ): LocationPostObject {
        // Fetched on every call rather than cached like the lazy managers.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isDeviceInIdleMode = powerManager.isDeviceIdleMode
        val isPowerSaveMode = powerManager.isPowerSaveMode

        // Standby buckets are read only from API 28 (P); below that the field is sent as null.
        val appStandByBucketString = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> getAppStandbyBucketString(
                context
                    .getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            )
            else -> null
        }
        // For example, reason enterForeground sets manual to false, while any reason not listed in
        // the first branch leaves it true; that value is what goes into mockLocations.
        var manual = true
        when (reason) {
            LocationUpdateReason.appUpdate, LocationUpdateReason.answer,
            LocationUpdateReason.enterForeground -> {
                manual = false
            }
            else -> manual = true
        }
        // LocationPrivacyObject wraps the caller's privacyMode, while metaData carries the mode
        // read from locationSessionDataSource, so the two values can differ.
        return LocationPostObject(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            horizontalAccuracy = location.accuracy,
            verticalAccuracy = location.altitudeAccuracy,
            timestamp = location.measuredAt,
            timestampTransmission = System.currentTimeMillis(),
            speed = location.speed,
            provider = location.source,
            reason = reason.toString(),
            lastUploadedLocation = unsecuredPrefs.getLastUploadedLocation(),
            mockLocations = manual,
            os = "Android",
            userId = userId,
            isDeviceIdleMode = isDeviceInIdleMode,
            isPowerSaveMode = isPowerSaveMode,
            standbyBucketString = appStandByBucketString,
            activityState = activityState.toString(),
            volume = getVolume(),
            batteryLevel = getBatteryLevel(),
            isCharging = getChargerStatus(),
            networkType = getNetworkType(),
            ipAddress = getWifiIpAddress(),
            ssid = getWifiSSID(),
            privacyMode = LocationPrivacyObject(privacyMode),
            metaData = LocationMetaData(
                unsecuredPrefs.getAppVersion(),
                "null",
                prefs.appID,
                urlProvider.baseUrl,
                urlProvider.legacyEndpoints,
                locationSessionDataSource.getPrivacyMode()
            ),
            lastGeofenceLatitude = manualLocation?.latitude,
            lastGeofenceLongitude = manualLocation?.longitude,
            lastGeofenceAccuracy = manualLocation?.accuracy
        )
    }

    /**
     * Maps the ringer mode, not a volume level, to a label; any other mode yields lower-case
     * "unknown", which differs from UNKNOWN.
     */
    @Suppress("DEPRECATION")
    fun getVolume(): String {
        return when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> "silent"
            AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
            AudioManager.RINGER_MODE_NORMAL -> "normal"
            else -> "unknown"
        }
    }

    /**
     * Reads the last sticky battery broadcast by registering a null receiver, so no receiver stays
     * registered. Returns a percentage: level 37 with scale 50 gives 37 / 50.0 * 100 = 74.0.
     */
    fun getBatteryLevel(): Float {
        val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            .let { ifilter -> context.registerReceiver(null, ifilter) }

        val level: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

        // A missing intent or extra leaves level or scale at -1, and a scale of zero would divide
        // by zero, so both cases return -1f.
        return when {
            level < 0 || scale <= 0 -> -1f
            else -> level / scale.toFloat() * 100
        }
    }

    /**
     * Re-reads the same sticky broadcast independently of getBatteryLevel. Returns true only for
     * charging or full, and false when no intent is available, since status is then null.
     */
    fun getChargerStatus(): Boolean {
        val batteryStatus = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * Returns "none" when there is no active network. It returns UNKNOWN when the network has no
     * capabilities or uses a transport other than Wi-Fi, cellular or ethernet.
     */
    fun getNetworkType(): String {
        val activeNetwork = connectivityManager.activeNetwork ?: return "none"
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return UNKNOWN

        // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular transports is
        // labelled "wifi".
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> getCellularNetworkType()
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> UNKNOWN
        }
    }

    private fun getCellularNetworkType(): String {
        // Without READ_PHONE_STATE the result is an empty string, not UNKNOWN.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return ""
        }

        return when {
            // dataNetworkType is used from API 24 (N); older devices fall back to the deprecated
            // networkType.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                when (telephonyManager.dataNetworkType) {
                    TelephonyManager.NETWORK_TYPE_NR -> "5G"
                    TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD -> "3G"
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                    else -> UNKNOWN
                }
            }
            else -> {
                // Uses the same grouping as above, except that NR has no case here, so such a
                // value would map to UNKNOWN.
                @Suppress("DEPRECATION")
                when (telephonyManager.networkType) {
                    TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD -> "3G"
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                    else -> UNKNOWN
                }
            }
        }
    }

    /**
     * Reads the active network whatever its transport, so on cellular it returns that link's
     * address. It takes the first link address, which may be IPv4 or IPv6 depending on the order
     * LinkProperties lists them.
     */
    private fun getWifiIpAddress(): String {
        val activeNetwork = connectivityManager.activeNetwork ?: return UNKNOWN
        val linkProperties: LinkProperties = connectivityManager.getLinkProperties(activeNetwork) ?: return UNKNOWN
        return linkProperties.linkAddresses.firstOrNull()?.address?.hostAddress ?: UNKNOWN
    }

    private fun getWifiSSID(): String {
        // On API 31+ the SSID is taken from the active network's transport info, which holds a
        // WifiInfo only from then on, and returned as-is. Below that, surrounding quotes are stripped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val activeNetwork: Network? = connectivityManager.activeNetwork
            val capabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(activeNetwork)
            // The safe cast yields null when the transport info is not a WifiInfo, and the method
            // then returns UNKNOWN.
            val connectionInfo: WifiInfo? = capabilities?.transportInfo as? WifiInfo
            return connectionInfo?.ssid ?: UNKNOWN
        } else {
            // trim removes quote characters from both ends, so "Home" with surrounding quotes
            // becomes Home.
            @Suppress("DEPRECATION")
            return wifiManager.connectionInfo.ssid.trim('"')
        }
    }

    /**
     * Callers must guard calls with an API 28 check, as getLocationPostObject does.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    fun getAppStandbyBucketString(usageStatsManager: UsageStatsManager): String {
        // A bucket value without a case here is returned as its decimal number.
        return when (usageStatsManager.appStandbyBucket) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "STANDBY_BUCKET_ACTIVE"
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "STANDBY_BUCKET_WORKING_SET"
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "STANDBY_BUCKET_FREQUENT"
            UsageStatsManager.STANDBY_BUCKET_RARE -> "STANDBY_BUCKET_RARE"
            else -> usageStatsManager.appStandbyBucket.toString()
        }
    }

    /**
     * Returns ANDROID_ID when it passes the check below. Otherwise it returns a fresh random value
     * that is not stored, so repeated calls in that case return different IDs.
     */
    @SuppressLint("HardwareIds")
    fun generateDeviceUdid(): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null ID, one equal to the listed constant, or one shorter than 15 characters is
        // rejected.
        if (id == null || id == "9774d56d682e549c" || id.length < 15) {
            val random = SecureRandom()
            // 64 random bits printed in hex give at most 16 digits; leading zeros are dropped, so
            // the string can be shorter.
            return BigInteger(64, random).toString(16)
        }
        return id
    }

    /**
     * Throws NameNotFoundException when the package lookup fails, so callers must handle it.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersion(): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    companion object {
        /**
         * Shared fallback label; getNetworkType's "none" and getCellularNetworkType's empty string
         * are separate values.
         */
        const val UNKNOWN = "Unknown"
    }
}
