/*
 * Checks three groups of model behaviour under Robolectric. The first is how LocationConfig turns
 * its comma-separated whitelist strings into matches for activity states. The second is that every
 * PrivacyMode resolves to its own label string and its own raw icon resource. The third is that
 * Gson maps JSON field names onto the network model classes. Each test builds its inputs inline
 * and compares results with data-class equality, so every field must match, not just the ones
 * named in the JSON.
 */
package com.talvezo.vioozersdk.network.models

import com.google.gson.Gson
import com.talvezo.vioozersdk.location.models.BalconyLocActivityState.RUNNING
import com.talvezo.vioozersdk.location.models.BalconyLocActivityState.STILL
import com.talvezo.vioozersdk.location.models.BalconyLocActivityState.WALKING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelsTest {

    @Test
    fun whitelistsMatchKeysAsSplitAndNullAllowsAll() {
        val config = LocationConfig(awarenessFencesForeground = "still, walking", awarenessFencesTrigger = "running")
        // The foreground string is split on commas with no trimming, so only its first entry
        // matches exactly. The trigger string holds a single entry.
        assertTrue(config.isAwarenessActivityOnForegroundWhitelist(STILL))
        assertFalse(config.isAwarenessActivityOnForegroundWhitelist(WALKING)) // " walking" is no key
        assertTrue(config.isAwarenessActivityOnTriggerWhitelist(RUNNING))
        assertFalse(config.isAwarenessActivityOnTriggerWhitelist(STILL))
        // Copying with both strings set to null checks that a missing whitelist admits every
        // activity state.
        val open = config.copy(awarenessFencesForeground = null, awarenessFencesTrigger = null)
        assertTrue(open.isAwarenessActivityOnForegroundWhitelist(WALKING) && open.isAwarenessActivityOnTriggerWhitelist(STILL))
    }

    @Test
    fun everyPrivacyModeHasItsOwnNameAndColour() {
        val res = RuntimeEnvironment.getApplication().resources
        val names = PrivacyMode.values().map { res.getString(it.nameRes()) }
        assertEquals(listOf("Off-grid", "Ghost", "Active", "Emergency", "Manual"), names)
        // Icons are compared by their raw bytes. If two modes shared one file, the set would
        // shrink below 5 and the assertion would fail.
        val icons = PrivacyMode.values().map { res.openRawResource(it.iconRes()).use { s -> s.readBytes().toList() } }
        assertEquals(5, icons.toSet().size)
    }

    @Test
    fun modelsReadJsonNamesAndUiConfigKeepsDefaults() {
        val gson = Gson()
        val item = gson.fromJson("""{"event_id":"e1","message_count":2,"name":"Fire","timestamp":"t","is_report":true,
            "last_message":[{"id":"m1","origin":"user","type":"text","timestamp":5,"event_id":"e1","user_id":"u1",
            "display_name":"Ann"}]}""", ServerActivityFeedItem::class.java)
        // The JSON omits two message fields, so the expected positional constructor passes null in
        // those slots. The argument order must follow the data class.
        assertEquals(ServerActivityFeedItem("e1", 2, "Fire", "t", true,
            listOf(ServerChatMessage("m1", "user", "text", null, 5, "e1", null, "u1", "Ann"))), item)
        val att = gson.fromJson("""{"id":"k1","type":"video","data":{"is_new":true,"url":"u"}}""", ServerChatAttachment::class.java)
        assertEquals("k1" to BalconyChatAttachmentType.video, att.key to att.type)
        // The attachment's data part is parsed again into the media type in a second pass. The two
        // fields the JSON lacks stay null.
        val data = gson.fromJson(att.data, ServerChatMediaAttachmentData::class.java)
        assertEquals(ServerChatMediaAttachmentData("u", null, true, null), data)
        assertEquals("e2", gson.fromJson("""{"answerId":"a","event_id":"e2"}""", PostReportResponse::class.java).eventID)

        // The JSON key "logo" fills orgLogo. The equality holds only if every field absent from
        // the JSON keeps the value UIConfig() would give it.
        val ui = gson.fromJson("""{"logo":"l.png","showRateUs":false}""", UIConfig::class.java)
        assertEquals(UIConfig(orgLogo = "l.png", showRateUs = false), ui)
    }
}
