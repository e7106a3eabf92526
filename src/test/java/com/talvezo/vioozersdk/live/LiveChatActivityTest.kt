package com.talvezo.vioozersdk.live

import android.os.Looper
import com.google.gson.JsonParser
import com.talvezo.vioozersdk.BalconySdk

import com.talvezo.vioozersdk.util.prefs.BalconyUnsecuredPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiServer
import stubs.video.VideoClient
import stubs.video.VideoService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveChatActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var api: ApiServer
    private lateinit var video: VideoService

    @Before
    fun setUp() {
        api = ApiServer.start()
        video = VideoService(0)
        System.setProperty("video.service.url", video.url)
        BalconySdk.balconyPrefs.baseUrl = api.url
        BalconySdk.userSessionDataSource.putUserId("u1").blockingAwait()
    }

    @After
    fun tearDown() {
        api.stop()
        video.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun explore() {
        api.createEvent(JsonParser.parseString("""{"event_id":"e1","name":"Fire","focus_points":[
            {"id":"p1","name":"Gate","type":"EVAC","lat":32.1,"lon":34.8}]}""").asJsonObject)
        val chat = Robolectric.buildActivity(LiveChatActivity::class.java,
            LiveChatActivity.createInstance(app, "e1", null, OnOpenChatState.LIVE)).setup().get()
        println("AR init: ${chat.isArInitialized} dialog: ${ShadowDialog.getLatestDialog()} started: ${shadowOf(chat).nextStartedActivity}")
        println("flag: ${BalconyUnsecuredPrefs.getInstance(app).getARCoreStartedFlag()} scene: ${chat.sceneView.width}x${chat.sceneView.height}")
        waitFor { video.getStreamNames("session-e1").isNotEmpty() }
        println(video.getStreamNames("session-e1"))
    }
}
