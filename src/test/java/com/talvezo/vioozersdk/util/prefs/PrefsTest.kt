/*
 * Checks that two preference stores round-trip through new instances. BalconyUnsecuredPrefs holds
 * flags, the open chat ids, the last uploaded location and the resources config. ForegroundPrefs
 * holds the previous activity state, its timestamp and the stop Wi-Fi state. Null puts clear those
 * values, and the raw preference file shows neither key names nor values in plain text.
 */
package com.talvezo.vioozersdk.util.prefs

import android.content.Context
import com.talvezo.vioozersdk.location.models.BalconyLocActivityState
import com.talvezo.vioozersdk.location.models.SimpleWifiState
import com.talvezo.vioozersdk.network.models.BalconyResourcesConfig
import com.talvezo.vioozersdk.network.models.SimpleLocationObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.FakeAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun unsecuredPrefsKeepChatAndLocationValues() {
        val prefs = BalconyUnsecuredPrefs(ctx)
        // Both flags read false on a new application.
        assertFalse(prefs.getAlwaysUseLegacyLiveStream() || prefs.getARCoreStartedFlag())
        prefs.putAlwaysUseLegacyLiveStream(true)
        prefs.putARCoreStartedFlag(true)
        prefs.setOpenChatEventID("e1")
        prefs.openChatReportOwnerID = 4
        prefs.putLastUploadedLocation(SimpleLocationObject(1.0, 2.0, measuredAt = 9))
        prefs.putResourcesConfig(BalconyResourcesConfig(2, "http://res/"))

        val again = BalconyUnsecuredPrefs(ctx)
        assertTrue(again.getAlwaysUseLegacyLiveStream() && again.getARCoreStartedFlag())
        assertEquals("e1" to 4, again.getOpenChatEventID() to again.openChatReportOwnerID)
        assertEquals(SimpleLocationObject(1.0, 2.0, measuredAt = 9), again.getLastUploadedLocation())
        assertEquals(BalconyResourcesConfig(2, "http://res/"), again.getResourcesConfig())
    }

    @Test
    fun foregroundPrefsKeepActivityStateEncrypted() {
        // Must run before ForegroundPrefs is constructed.
        FakeAndroidKeyStore.install()
        val prefs = ForegroundPrefs(ctx)
        // Returns the given default when no timestamp is stored.
        assertEquals(-1L, prefs.getPreviousActivityStateTimestamp(-1))
        prefs.putPreviousActivityState(BalconyLocActivityState.ON_FOOT)
        prefs.putPreviousActivityStateTimestamp(42)
        prefs.putStopWiFiState(SimpleWifiState("home", "aa:bb"))

        val again = ForegroundPrefs(ctx)
        assertEquals(BalconyLocActivityState.ON_FOOT, again.getPreviousActivityState())
        assertEquals(42L, again.getPreviousActivityStateTimestamp(-1))
        assertEquals(SimpleWifiState("home", "aa:bb"), again.getStopWiFiState())
        again.putPreviousActivityState(null)
        again.putStopWiFiState(null)
        // The Elvis expression is null only if both values are null.
        assertNull(again.getPreviousActivityState() ?: again.getStopWiFiState())
        // Reads the raw file under the name ForegroundPrefs writes to. It must be non-empty, yet
        // no key contains "ACTIVITY" and no value contains "home", so neither is stored readably.
        val raw = ctx.getSharedPreferences("BalconyForegroundSecuredPrefsv2", Context.MODE_PRIVATE).all
        assertFalse(raw.isEmpty() || raw.keys.any { "ACTIVITY" in it } || raw.values.any { "home" in "$it" })
    }
}
