/*
 * Tests LiveChatActivity, opened through ChatLaunchHelper for event e1, which setUp creates on the
 * API server with one focus point. The tests cover publishing to the video session with AR
 * running, and AR logging switched on only by control-origin "live_debug" signals, with rows
 * written to ar_log.csv. They also cover the ARCore-started flag kept in BalconyUnsecuredPrefs
 * across resume and pause, and how tracking-lost and tracking-stabilized events drive the map and
 * the calibration banner. Timing is driven through idle(), which moves the main looper's clock.
 */
package com.talvezo.vioozersdk.live

import android.os.Looper
import android.view.View
import com.belnenor.vioozersdk.R
import com.google.gson.JsonParser
import com.talvezo.vioozersdk.ar.ChatLaunchHelper
import com.talvezo.vioozersdk.util.prefs.BalconyUnsecuredPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.video.VideoClient
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveChatActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The CSV file that logging appends one row to per tick; tests count its lines.
     */
    private val arLog get() = File(app.filesDir, "ar_log.csv")
    @get:Rule
    val standIns = StandIns()
    private val api get() = standIns.api
    private val video get() = standIns.video

    @Before
    fun setUp() {
        api.createEvent(JsonParser.parseString("""{"event_id":"e1","name":"Fire","focus_points":[
            {"id":"p1","name":"Gate","type":"EVAC","lat":32.1,"lon":34.8}]}""").asJsonObject)
    }

    /**
     * Returns the controller rather than the activity, so tests can pause, resume and destroy it.
     */
    private fun open(state: OnOpenChatState) = Robolectric.buildActivity(
        LiveChatActivity::class.java, ChatLaunchHelper("e1").getIntent(app, state, false)
    ).setup()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Sends data on the "live_debug" signal type with no connection or session.
     */
    private fun signal(chat: LiveChatActivity, data: String) = chat.onSignalReceived(null, "live_debug", data, null)

    @Test
    fun opensPublishesLogsOnControlSignalAndPostsALiveImage() {
        // With the ARCore package present, its install check passes and AR is initialised on open.
        FakeDevice.installArCore(app)
        val chat = open(OnOpenChatState.LIVE).get()
        assertTrue(chat.isArInitialized)
        // Waits for both the published stream and at least one sent frame.
        waitFor { video.getStreamNames("session-e1").isNotEmpty() && video.getFrameCount("session-e1") > 0 }
        assertEquals("""{"event_id": "e1", "user_id": "u1"}""", video.getStreamNames("session-e1")[0])
        waitFor { chat.focusPoints.isNotEmpty() }

        val control = VideoClient.control(video.url, "session-e1")
        control.sendLiveDebug(true)
        waitFor { chat.logButton.text == "LOGGING ON" }
        // Logging sends each row back on "live_logs_android"; the first row sent equals the file's
        // first line.
        val row = control.awaitSignal("live_logs_android", 5000)!!
        assertEquals(row, arLog.readLines()[0])
        // 16 fields, then id,type,lat,lon of the one marker
        assertEquals(listOf("SEARCHING", "null", "p1", "EVAC", "32.1", "34.8"), row.split(",").drop(14))
        // The AR debug panel is shown while logging is on.
        assertEquals(View.VISIBLE, chat.debugARScrollView.visibility)
        waitFor { arLog.readLines().size >= 3 }
        assertTrue(chat.debugARCoreText.text.contains("AR:SEARCHING"))
        assertTrue(chat.debugARCoreText.text.contains("Gate|NONE|"))
        control.close()

        chat.findViewById<View>(R.id.chatCaptureButton).performClick()
        waitFor { api.chatPosts("e1")?.isNotEmpty() == true }
        assertEquals("image", api.chatPosts("e1")!![0]["type"].asString)
    }

    @Test
    fun onlyControlLiveDebugSignalsToggleLogging() {
        val controller = open(OnOpenChatState.LIVE)
        val chat = controller.get()
        // A viewer-origin signal and a control signal on another type are both ignored: the button
        // stays "LOG" and no file is written.
        signal(chat, """{"origin":"viewer","enabled":true}""")
        chat.onSignalReceived(null, "live_logs", """{"origin":"control","enabled":true}""", null)
        assertEquals("LOG", chat.logButton.text)
        assertFalse(arLog.exists())

        signal(chat, """{"origin":"control","enabled":true}""")
        assertEquals("LOGGING ON", chat.logButton.text)
        idle(1100)
        assertEquals(3, arLog.readLines().size) // at 0, 500 and 1000 ms; the timestamp's layout pass may delay each by a frame
        signal(chat, """{"origin":"control","enabled":false}""")
        assertEquals("LOG", chat.logButton.text)
        // Once disabled, 2 s more adds no rows, so the count stays at 3.
        idle(2000)
        val rows = arLog.readLines().size
        assertEquals(3, rows)

        // pausing stops logging too, and resets the button
        signal(chat, """{"origin":"control","enabled":true}""")
        // Enabling writes a row at time 0; pausing right after stops the ticks, so 2 s later there
        // is exactly one row more.
        controller.pause()
        assertEquals("LOG", chat.logButton.text)
        idle(2000)
        assertEquals(rows + 1, arLog.readLines().size)
    }

    @Test
    fun crashFlagIsSetOnResumeWhenArRunsAndClearedOnPause() {
        val prefs = BalconyUnsecuredPrefs.getInstance(app)
        // ARCore not installed: its install is requested, AR does not run and pause keeps the flag
        val requested = open(OnOpenChatState.LIVE)
        assertFalse(requested.get().isArInitialized)
        requested.pause()
        assertTrue(prefs.getARCoreStartedFlag())
        requested.destroy()

        FakeDevice.installArCore(app)
        // Clearing the flag first shows that opening with AR running is what sets it again.
        prefs.putARCoreStartedFlag(false)
        val chat = open(OnOpenChatState.LIVE)
        assertTrue(chat.get().isArInitialized)
        assertTrue(prefs.getARCoreStartedFlag())
        // Opening also stores the event id of the open chat.
        assertEquals("e1", prefs.getOpenChatEventID())
        chat.pause()
        assertFalse(prefs.getARCoreStartedFlag())
        chat.resume()
        assertTrue(prefs.getARCoreStartedFlag())
    }

    @Test
    fun unstableTrackingOpensTheMapOnceUntilTheUserClosesIt() {
        // The MESSAGE state opens on the chat tab, where a tracking loss does nothing.
        val chat = open(OnOpenChatState.MESSAGE).get()
        waitFor { chat.focusPoints.isNotEmpty() }
        chat.onTrackingLost()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(chat.isMapShown) // CHAT tab: nothing
        assertEquals(View.GONE, chat.calibrateARBannerText.visibility)

        chat.selectTab(TabSelectedState.LIVE) // initAR: banner without the map
        assertEquals(View.VISIBLE, chat.calibrateARBannerText.visibility)
        assertFalse(chat.isMapShown)

        // After these two losses on the LIVE tab the map is shown.
        chat.onTrackingLost()
        chat.onTrackingLost()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(chat.isMapShown)

        // Closing the map with the toolbar button keeps a later loss from opening it again.
        chat.findViewById<View>(R.id.toolbarMapButton).performClick()
        chat.onTrackingLost()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(chat.isMapShown)

        // resetAR shows the banner for 4 s
        chat.onTrackingStabilized()
        shadowOf(Looper.getMainLooper()).idle()
        // The banner is still visible right after the click, and gone once 4 s pass.
        chat.calibrateARBannerText.performClick()
        assertEquals(View.VISIBLE, chat.calibrateARBannerText.visibility)
        idle(4000)
        assertEquals(View.GONE, chat.calibrateARBannerText.visibility)
    }
}
