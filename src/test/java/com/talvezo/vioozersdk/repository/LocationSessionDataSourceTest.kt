/*
 * Exercises LocationSessionDataSource over Robolectric's SharedPreferences. Values written by one
 * instance must read back through a new instance. The last local location only moves forward in
 * measuredAt, and a corrupted geofence entry reads as null instead of throwing.
 */
package com.talvezo.vioozersdk.repository

import android.content.Context
import com.google.gson.Gson
import com.talvezo.vioozersdk.location.models.BalconyGeoFence
import com.talvezo.vioozersdk.network.models.LocationConfig
import com.talvezo.vioozersdk.network.models.PrivacyMode
import com.talvezo.vioozersdk.network.models.SimpleLocationObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationSessionDataSourceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = LocationSessionDataSource(ctx, Gson())

    /**
     * Coordinates and accuracy are fixed and only measuredAt varies, so equality checks isolate
     * the timestamp.
     */
    private fun loc(at: Long) = SimpleLocationObject(1.0, 2.0, accuracy = 5f, measuredAt = at)

    @Test
    fun keepsSessionStateAcrossInstances() {
        val config = LocationConfig(awarenessFencesForeground = "still", awarenessFencesTrigger = null)
        store.putLocationConfig(config)
        store.putEventGeoFences(listOf(BalconyGeoFence("g", 1.0, 2.0, 50f)))
        store.putManualLocation(loc(7))
        store.putPrivacyMode(PrivacyMode.GHOST)
        store.putMigrationCompletedVersion(3)

        // A second instance over the same context shows the values were persisted, not only held
        // in the first object.
        val again = LocationSessionDataSource(ctx, Gson())
        assertTrue(again.isLocationConfigSaved())
        assertEquals(config, again.getLocationConfig())
        assertEquals(listOf(BalconyGeoFence("g", 1.0, 2.0, 50f)), again.getEventGeoFences())
        assertEquals(loc(7), again.getManualLocation())
        assertEquals(PrivacyMode.GHOST, again.getPrivacyMode())
        assertEquals(3, again.getMigrationCompletedVersion())
    }

    @Test
    fun lastLocationIsReplacedOnlyByNewerOne() {
        assertTrue(store.putLastLocalLocation(loc(100)))
        // The same timestamp of 100 with a different latitude is refused (false) and the stored
        // copy stays. An equal measuredAt therefore does not count as newer.
        assertFalse(store.putLastLocalLocation(loc(100).copy(latitude = 9.0)))
        assertEquals(loc(100), store.getLastLocalLocation())
        assertTrue(store.putLastLocalLocation(loc(101)))
        assertEquals(loc(101), store.getLastLocalLocation())
    }

    @Test
    fun malformedGeoFencesReadAsAbsent() {
        // Writes a truncated JSON array directly under the key the store reads, bypassing the put
        // method.
        ctx.getSharedPreferences(LocationSessionDataSource.PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString("EVENT_GEOFENCES", "[{\"id\":").commit()
        assertNull(store.getEventGeoFences())
    }
}
