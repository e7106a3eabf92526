/*
 * Tests LocationMetaDataCollector, which builds the location upload from the fix, the reason,
 * settings and device state. The collector is wired to real BalconyPrefs, BalconyUnsecuredPrefs
 * and LocationSessionDataSource on the Robolectric context, so tests set state through those
 * objects. Device state is set through Robolectric shadows: a sticky battery broadcast, the ringer
 * mode, capabilities and link properties of the active network, Wi-Fi info, telephony type and
 * standby bucket. Each test then reads one built post or one getter result.
 */
package com.talvezo.vioozersdk.location

import android.Manifest
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.gson.Gson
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LocationMetaDataCollectorTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    private val prefs = BalconyPrefs(ctx, gson)
    private val unsecured = BalconyUnsecuredPrefs(ctx)
    private val session = LocationSessionDataSource(ctx, gson)
    /**
     * Built from the same prefs and session objects the tests write to, so their values show up in
     * the post.
     */
    private val collector = LocationMetaDataCollector(ctx, prefs, unsecured, UrlProvider(prefs), session)
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    /**
     * The device fix; the manual location passed to post() is a copy of it with changed
     * coordinates.
     */
    private val fix = SimpleLocationObject(32.1, 34.8, 12.0, 5f, 3f, 1000L, 1.5f, "fused")
    /**
     * The post carries this state's toString().
     */
    private val activity = BalconyLocActivityState.values().first()

    /**
     * Each call replaces the sticky ACTION_BATTERY_CHANGED intent, so extras left out of a later
     * call are absent.
     */
    private fun battery(vararg extras: Pair<String, Int>) = ctx.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).apply { extras.forEach { (k, v) -> putExtra(k, v) } })

    /**
     * Attaches capabilities with the given transports to the current active network and returns
     * them for further shadowing.
     */
    private fun network(vararg transports: Int): NetworkCapabilities = ShadowNetworkCapabilities.newInstance()
        .also { caps ->
            transports.forEach { shadowOf(caps).addTransportType(it) }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

    /**
     * Always uses user "u1", the shared fix and privacy mode ACTIVE; only the reason and the
     * manual location vary.
     */
    private fun post(reason: LocationUpdateReason, manual: SimpleLocationObject? = null) =
        collector.getLocationPostObject("u1", fix, manual, reason, activity, PrivacyMode.ACTIVE)

    @Test
    fun buildsTheUploadFromDeviceStateAndSettings() {
        prefs.baseUrl = "http://127.0.0.1:8090/"
        unsecured.putAppVersion("1.20.1")
        unsecured.putLastUploadedLocation(fix.copy(measuredAt = 500))
        session.putPrivacyMode(PrivacyMode.GHOST)
        battery(BatteryManager.EXTRA_LEVEL to 45, BatteryManager.EXTRA_SCALE to 100,
            BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_CHARGING)
        ctx.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // On this SDK level the SSID comes from the transport info and appears quoted in the post
        // as "\"Home\"".
        shadowOf(network(TRANSPORT_WIFI)).setTransportInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).build())
        shadowOf(cm).setLinkProperties(cm.activeNetwork,
            LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.7/24")) })
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
            .setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)

        // The transmission time is not fixed: it is checked against this lower bound and then
        // zeroed for the comparison.
        val sentAfter = System.currentTimeMillis()
        val post = post(LocationUpdateReason.enterForeground, fix.copy(latitude = 1.0, longitude = 2.0, accuracy = 30f))

        assertTrue(post.timestampTransmission >= sentAfter)
        // Battery 45 of 100 gives 45f with charging true, and vibrate mode gives "vibrate". The
        // post's privacy is the ACTIVE argument, while the metadata's is GHOST from the session.
        // The manual location's 1.0, 2.0 and 30f come last.
        assertEquals(LocationPostObject(32.1, 34.8, 12.0, 5f, 3f, 1000L, 0L, 1.5f, "fused", "enterForeground",
            fix.copy(measuredAt = 500), false, "Android", "u1", false, false, "STANDBY_BUCKET_RARE",
            activity.toString(), "vibrate", 45f, true, "wifi", "192.0.2.7", "\"Home\"",
            LocationPrivacyObject(PrivacyMode.ACTIVE),
            LocationMetaData("1.20.1", "null", "Magnus", "http://127.0.0.1:8090/", false, PrivacyMode.GHOST),
            1.0, 2.0, 30f), post.copy(timestampTransmission = 0L))
    }

    @Test
    fun beforeAndroid12TheSsidComesFromTheWifiManager() {
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK_INT to R takes the pre-Android 12 path; the finally block restores the real
        // value for other tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            network(TRANSPORT_WIFI)
            shadowOf(ctx.getSystemService(WifiManager::class.java))
                .setConnectionInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).build())
            // On this path the SSID comes from WifiManager's connection info, unquoted.
            assertEquals("Home", post(LocationUpdateReason.enterForeground).ssid)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun onlyAppUpdateAnswerAndEnterForegroundAreNotMarkedMock() {
        val userDriven = setOf(LocationUpdateReason.appUpdate, LocationUpdateReason.answer,
            LocationUpdateReason.enterForeground)
        LocationUpdateReason.values().forEach {
            // For each reason, mockLocations must be false for the three listed reasons and true
            // for every other one; the reason name labels any failure.
            assertEquals(it.name, it !in userDriven, post(it).mockLocations)
        }
    }

    @Test
    fun batteryIsMinusOneWhenUnknownAndChargingMeansChargingOrFull() {
        // No sticky battery intent yet: level -1 and not charging.
        assertEquals(-1f, collector.getBatteryLevel())
        assertFalse(collector.getChargerStatus())
        // A scale of 0 also gives -1 instead of dividing by zero.
        battery(BatteryManager.EXTRA_LEVEL to 45, BatteryManager.EXTRA_SCALE to 0)
        assertEquals(-1f, collector.getBatteryLevel())
        battery(BatteryManager.EXTRA_LEVEL to 1, BatteryManager.EXTRA_SCALE to 200,
            BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_FULL)
        // Level 1 of scale 200 gives 0.5, a percentage, and STATUS_FULL counts as charging.
        assertEquals(0.5f, collector.getBatteryLevel())
        assertTrue(collector.getChargerStatus())
        battery(BatteryManager.EXTRA_STATUS to BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertFalse(collector.getChargerStatus())
    }

    @Test
    fun networkTypeFollowsTransportAndPhonePermission() {
        network(TRANSPORT_CELLULAR)
        // A cellular network without READ_PHONE_STATE gives an empty string.
        assertEquals("", collector.getNetworkType())
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val phone = shadowOf(ctx.getSystemService(TelephonyManager::class.java))
        // With the permission, each data network type maps to its generation label, and
        // NETWORK_TYPE_UNKNOWN to "Unknown".
        mapOf(TelephonyManager.NETWORK_TYPE_NR to "5G", TelephonyManager.NETWORK_TYPE_LTE to "4G",
            TelephonyManager.NETWORK_TYPE_UMTS to "3G", TelephonyManager.NETWORK_TYPE_EDGE to "2G",
            TelephonyManager.NETWORK_TYPE_UNKNOWN to "Unknown").forEach { (type, name) ->
            phone.setDataNetworkType(type)
            assertEquals(name, collector.getNetworkType())
        }
        network(TRANSPORT_CELLULAR, TRANSPORT_WIFI)
        // Wi-Fi wins over cellular when both transports are present.
        assertEquals("wifi", collector.getNetworkType())
        network(TRANSPORT_ETHERNET)
        assertEquals("ethernet", collector.getNetworkType())
        network(TRANSPORT_BLUETOOTH)
        // A transport with no mapping, here Bluetooth, gives "Unknown".
        assertEquals("Unknown", collector.getNetworkType())
        shadowOf(cm).setActiveNetworkInfo(null)
        // With no active network info the type is "none".
        assertEquals("none", collector.getNetworkType())
    }

    @Test
    fun udidKeepsAGoodAndroidIdAndRandomizesMissingShortOrKnownBadOnes() {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // A 16-character hex ANDROID_ID is returned as is.
        assertEquals("0123456789abcdef", collector.generateDeviceUdid())
        // Null, the listed fixed value and a 14-character id are each replaced by random hex of up
        // to 16 characters that differs on every call.
        listOf(null, "9774d56d682e549c", "12345678901234").forEach { bad ->
            Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, bad)
            val id = collector.generateDeviceUdid()
            assertTrue(id, id.matches(Regex("[0-9a-f]{1,16}")))
            assertNotEquals(id, collector.generateDeviceUdid())
        }
        // getAppVersion returns "1.20.1" here, although this test never calls putAppVersion.
        assertEquals("1.20.1", collector.getAppVersion())
    }
}
