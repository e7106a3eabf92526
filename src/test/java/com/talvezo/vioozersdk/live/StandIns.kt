package com.talvezo.vioozersdk.live

import com.talvezo.vioozersdk.BalconySdk
import org.junit.rules.ExternalResource
import stubs.api.ApiServer
import stubs.video.VideoService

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
        System.setProperty("video.service.url", video.url)
        BalconySdk.balconyPrefs.baseUrl = api.url
        BalconySdk.userSessionDataSource.putUserId("u1").blockingAwait()
    }

    public override fun after() {
        api.stop()
        video.close()
    }

    /** Runs idle (the main looper) until the condition holds, for 10 s at most. */
    fun waitFor(idle: () -> Unit, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }
}
