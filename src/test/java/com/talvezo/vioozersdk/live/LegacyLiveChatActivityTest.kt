/*
 * Tests LegacyLiveChatActivity against the API server and video service from the StandIns rule,
 * with user u1 signed in. The first test opens the chat for an existing event, then checks the
 * published stream name, the map markers, and an image post both on the server and in the local
 * LocalUserChatPost table. The second test opens the chat for an event the server lacks and checks
 * which presenter errors become toasts. waitFor drives the main looper until each asynchronous
 * result appears.
 */
package com.talvezo.vioozersdk.live

import android.graphics.Bitmap
import android.os.Looper
import com.google.gson.JsonParser
import com.talvezo.vioozersdk.BalconySdk
import com.talvezo.vioozersdk.util.media.ImageUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LegacyLiveChatActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule
    val standIns = StandIns()
    /**
     * Getters, because the rule assigns its fields in before(), after this class is constructed.
     */
    private val api get() = standIns.api
    private val video get() = standIns.video

    /** A column of the post kept in the local database for the event. */
    private fun localPost(eventID: String, column: String) = offMain {
        BalconySdk.database.query("SELECT $column FROM LocalUserChatPost WHERE eventID = ?", arrayOf(eventID))
            .use { it.moveToFirst(); it.getString(0) }
    }

    private fun open(eventID: String) = Robolectric.buildActivity(
        LegacyLiveChatActivity::class.java, LegacyLiveChatActivity.createInstance(app, eventID, null)
    ).setup().get()

    /**
     * One 40x30 bitmap yields both the compressed image and the thumbnail; the !! fails the test
     * if either helper returns null.
     */
    private fun image() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).let {
        ImageUtils.createCompressedImageFileFromBitmap(app, it)!! to ImageUtils.createThumbnailFile(app, it)!!
    }

    @Test
    fun opensForAnEventPublishesAndPostsAnImageToItsChat() {
        api.createEvent(JsonParser.parseString("""{"event_id":"e1","name":"Fire","focus_points":[
            {"id":"p1","name":"Gate","type":"EVAC","lat":32.1,"lon":34.8}]}""").asJsonObject)
        val chat = open("e1")

        waitFor { video.getStreamNames("session-e1").isNotEmpty() }
        // The stream name is a JSON object holding the event and user ids.
        assertEquals("""{"event_id": "e1", "user_id": "u1"}""", video.getStreamNames("session-e1")[0])
        waitFor { chat.focusPoints.isNotEmpty() }
        assertEquals(listOf("p1"), chat.mapMarkerHelper.markers.keys.toList())

        val (file, thumb) = image()
        // The last argument, false here and true in the next test, ends up as the local post's
        // isFromGallery.
        chat.liveChatPresenter.handleImage(file, thumb, false)
        waitFor { api.chatPosts("e1")!!.isNotEmpty() }
        val post = api.chatPosts("e1")!![0]
        assertEquals(file.name, post["file"].asJsonObject["filename"].asString)
        assertEquals(thumb.name, post["thumb"].asJsonObject["filename"].asString)
        // The post's id on the server matches the id of the row kept locally.
        assertEquals(post["id"].asString, localPost("e1", "id"))
    }

    @Test
    fun presenterErrorsGoToTheScreenUnlessSilent() {
        val chat = open("missing")
        waitFor { ShadowToast.shownToastCount() == 2 } // live session and event data: 404
        // Clears the two opening toasts so the counts below cover only the calls that follow.
        ShadowToast.reset()

        // With updateSilently set, this refresh's 404 shows no toast.
        chat.liveChatPresenter.refreshEventData(lazyLoading = true, updateSilently = true)
        val (file, thumb) = image()
        chat.liveChatPresenter.handleImage(file, thumb, true)
        waitFor { ShadowToast.shownToastCount() == 1 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Live chat error: HTTP 404"))
        // The sleep and idle give any late callback time to post a toast; the count staying at 1
        // shows the silent refresh added none.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("1", localPost("missing", "isFromGallery"))
    }
}
