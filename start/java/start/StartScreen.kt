/*
 * Runs one app screen under Robolectric, chosen by the "screen" system property. It first starts
 * the API server and video service from StandIns, stores tokens, registers Picasso's provider, and
 * prepares cameras, permissions and ARCore. The chosen intent receives any "extra." properties as
 * string extras, is launched and settled, and its visible texts, images, dialog and toast are
 * printed. Live chat screens also go through liveChat, which checks the video session, drives one
 * media path and prints what the server holds for the event's chat.
 */
package start

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.app.vioozerapp.about.AboutActivity
import com.belnenor.vioozersdk.R
import com.google.gson.JsonObject
import com.squareup.picasso.PicassoProvider
import com.talvezo.vioozersdk.BalconySdk
import com.talvezo.vioozersdk.activities.old.ImageViewerActivity
import com.talvezo.vioozersdk.ar.ChatLaunchHelper
import com.talvezo.vioozersdk.camera.CameraActivity
import com.talvezo.vioozersdk.live.BaseLiveChatActivity
import com.talvezo.vioozersdk.live.LegacyLiveChatActivity
import com.talvezo.vioozersdk.live.LiveChatActivity
import com.talvezo.vioozersdk.live.OnOpenChatState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.talvezo.vioozersdk.live.FakeDevice
import com.talvezo.vioozersdk.live.StandIns
import stubs.api.ApiServer
import stubs.video.VideoClient
import stubs.video.VideoService
import java.io.File
import java.time.Duration

/**
 * The start: opens one screen under Robolectric (the host) with its intent extras, the API server and
 * video service stand-ins running, and prints what the screen shows. See README.md.
 *   mvn -q test -Dtest=StartScreen -Dscreen=about|viewer|legacy-chat|ar-chat|chat|capture [-Dextra.NAME=value]
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // The API server and video service stand-ins, with a user signed in (sign-in is not rebuilt).
        val standIns = StandIns().apply { before() }
        // This server creates the events and later answers the chat-post query.
        val api = standIns.api
        // The tokens are stored before any screen starts, so screens find a logged-in session.
        BalconySdk.userSessionDataSource.putConfigToken("config-token").blockingAwait()
        BalconySdk.userSessionDataSource.putRefreshToken("refresh-token")
        // Robolectric creates no content provider on its own; Picasso.get() needs its provider's context.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The host has no Play install service: ARCore's availability check finds none to bind.
        shadowOf(app).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE")
        // The device: a back and a front camera (no frames), the camera permissions the app holds, ARCore installed.
        FakeDevice.addCameras(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        FakeDevice.installArCore(app)

        // Defaults to the about screen when no property is given.
        val screen = System.getProperty("screen", "about")
        // Each branch yields an Intent. For "chat" it is the one ChatLaunchHelper chooses after
        // its availability check.
        val intent = when (screen) {
            "about" -> Intent(app, AboutActivity::class.java)
            "viewer" -> Intent(app, ImageViewerActivity::class.java)
                .putExtra("IMAGE_NAME_FULL_SCREEN", Uri.fromFile(samplePng("viewer.png")).toString())
            "legacy-chat", "capture" -> LegacyLiveChatActivity.createInstance(app, createEvent(api), null)
            "ar-chat" -> LiveChatActivity.createInstance(app, createEvent(api), null, OnOpenChatState.LIVE)
            // the chat launch's choice: -DalwaysLegacy=true stores "always legacy" first
            "chat" -> ChatLaunchHelper(createEvent(api)).run {
                // Stored before the check, so the printed availability reflects the preference.
                if (System.getProperty("alwaysLegacy") == "true") setAlwaysUseLegacy(app, true)
                println("chat launch: ${checkAvailability(app)}")
                checkAvailabilityGetLaunchIntent(app, OnOpenChatState.LIVE)
            }
            else -> throw IllegalArgumentException("unknown screen $screen")
        }
        // Every system property starting with "extra." becomes a string extra named without that
        // prefix. It replaces any extra of the same name set above.
        System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }
            .forEach { intent.putExtra(it.removePrefix("extra."), System.getProperty(it)) }

        val activity = open(intent)
        // Prints the extras as a map, or {} when there are none.
        println("== $screen: ${activity.javaClass.simpleName} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: "{}"}")
        if (activity is BaseLiveChatActivity) liveChat(activity, screen, api, standIns.video)
        show(activity)
        standIns.after()
    }

    private fun liveChat(chat: BaseLiveChatActivity, screen: String, api: ApiServer, video: VideoService) {
        // Asks the API for the session id of this event for user u1, which is then used to query
        // the video service.
        val sessionId = BalconySdk.apiService.getLiveSession(chat.eventID!!, "u1").blockingGet().sessionId
        // connected shows whether the activity's live session holds a connection.
        println("video session $sessionId: connected ${chat.liveSession?.connection != null}, streams ${video.getStreamNames(sessionId)}, frames ${video.getFrameCount(sessionId)}")
        if (chat is LiveChatActivity) {
            // A second client on the same session sends a debug toggle. settle gives the activity
            // time to respond, and the wait for the live_logs_android signal lasts up to 2000 ms.
            val control = VideoClient.control(video.url, sessionId)
            control.sendLiveDebug(true)
            settle()
            println("control received live_logs_android: ${control.awaitSignal("live_logs_android", 2000)}")
            control.close()
            chat.requestLiveImage()
        } else if (screen == "capture") {
            // The chat's capture button opens the capture screen; its photo comes back to the chat.
            chat.findViewById<View>(R.id.chatCaptureButton).performClick()
            // The click started an activity for result, and its intent is opened directly as a
            // CameraActivity.
            val request = shadowOf(chat).nextStartedActivityForResult.intent
            val capture = open(request) as CameraActivity
            show(capture)
            // The screen is printed before and after the flash toggle so the change shows.
            capture.findViewById<View>(R.id.flash).performClick()
            settle()
            show(capture)
            // Feeds a captured photo in. The camera's result is then delivered to the chat against
            // the same request intent.
            capture.imageCapturedWithUri(Uri.fromFile(samplePng("photo.png")))
            val result = shadowOf(capture)
            shadowOf(chat).receiveResult(request, result.resultCode, result.resultIntent)
        } else {
            // The remaining live chat screens hand an image and a thumbnail straight to the
            // presenter.
            chat.liveChatPresenter.handleImage(samplePng("image.png"), samplePng("thumb.png"), false)
        }
        settle()
        println("server chat of ${chat.eventID}: ${api.chatPosts(chat.eventID!!)}")
    }

    private fun createEvent(api: ApiServer): String {
        // The event has one focus point; the returned event_id is what the chat intents open.
        val event = JsonObject().apply {
            addProperty("name", "Start event")
            add("focus_points", com.google.gson.JsonParser.parseString(
                """[{"id":"f1","name":"Gate","type":"FOCUS","lat":32.08,"lon":34.78}]"""))
        }
        return api.createEvent(event)["event_id"].asString
    }

    private fun open(intent: Intent): Activity {
        // The class comes from the intent's component, which must be set. asSubclass fails if the
        // class is not an Activity.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() drives the activity through create, start and resume before settling.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        settle()
        return activity
    }

    /** Lets the screen's network calls (io threads) and their main-thread results run. */
    private fun settle() {
        // Twenty rounds: the main looper advances 100 ms, then the thread sleeps 100 ms so io
        // threads can post back. That totals about two seconds.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun samplePng(name: String): File {
        // A 64x48 single-colour bitmap saved as PNG in the cache. Reusing a name overwrites the
        // earlier file.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 90, 160)) }
        return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun show(activity: Activity) {
        println("-- ${activity.javaClass.simpleName} shows:")
        texts(activity.window.decorView)
        // The latest dialog is printed only if it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.let { println("-- dialog:"); texts(it.window!!.decorView) }
        ShadowToast.getTextOfLatestToast()?.let { println("-- toast: $it") }
        if (activity.isFinishing) println("-- finished")
    }

    private fun texts(view: View) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        (view as? ImageView)?.drawable?.let { if (it is BitmapDrawable) println("  [image ${it.bitmap.width}x${it.bitmap.height}]") }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
