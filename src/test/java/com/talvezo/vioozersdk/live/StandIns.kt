package com.talvezo.vioozersdk.live

import android.os.Looper
import com.opentok.android.Session
import com.talvezo.vioozersdk.BalconySdk
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer
import stubs.video.VideoService
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * The API server and video service stand-ins the live chat talks to, with user "u1" signed in
 * (sign-in is not rebuilt).
 */
class StandIns : ExternalResource() {
    lateinit var api: ApiServer
    lateinit var video: VideoService

    public override fun before() {
        api = ApiServer.start()
        video = VideoService(0)
        System.setProperty(Session.URL_PROPERTY, video.url)
        BalconySdk.balconyPrefs.baseUrl = api.url
        BalconySdk.userSessionDataSource.putUserId("u1").blockingAwait()
    }

    public override fun after() {
        api.stop()
        video.close()
    }
}

/** Runs the main looper, its clock moving 20 ms a turn, until the condition holds, for 10 s at most. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Runs the block on another thread: Room refuses database work on the main thread, the tests' thread. */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().let {
    try { it.submit(block).get() } catch (e: ExecutionException) { throw e.cause!! } finally { it.shutdown() }
}
