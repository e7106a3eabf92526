package com.talvezo.vioozersdk.live

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.belnenor.vioozersdk.R
import com.opentok.android.Publisher
import com.talvezo.vioozersdk.ar.OpenTokCameraXVideoCapturer
import com.talvezo.vioozersdk.network.models.ServerFocusPoint

/**
 * The live chat without AR: the back camera's frames reach the publisher through
 * OpenTokCameraXVideoCapturer and its preview shows in the publisher container. The screen has no
 * AR, so the AR hooks do nothing.
 */
class LegacyLiveChatActivity : BaseLiveChatActivity() {

    lateinit var publisherContainer: FrameLayout

    override fun getLayout() = R.layout.activity_legacy_live_chat

    override fun bindViews() {
        super.bindViews()
        publisherContainer = findViewById(R.id.opentok_publisher_container)
    }

    override fun configVideoPublisher() {
        val capturer = OpenTokCameraXVideoCapturer(
            this,
            ProcessCameraProvider.getInstance(this).get(),
            CameraSelector.DEFAULT_BACK_CAMERA,
            ContextCompat.getMainExecutor(this)
        )
        publisher = Publisher.Builder(this)
            .capturer(capturer)
            .audioTrack(true)
            .videoTrack(true)
            .name("{\"event_id\": \"${eventID}\", \"user_id\": \"${userID}\"}")
            .build()
        publisher?.setPublisherListener(this)
        publisherContainer.addView(publisher?.view)
    }

    /** No frame grabber here: the picture is taken with the capture screen. */
    override fun requestLiveImage() {
        startCameraCapture()
    }

    override fun initAR(onComplete: () -> Unit) {}

    override fun showAR() {}

    override fun hideAR() {}

    override fun onResumeAR() {}

    override fun onPauseAR() {}

    override fun onDestroyAR() {}

    override fun onARCoreUnstable(showMap: Boolean) {}

    override fun updateARPoints(points: List<ServerFocusPoint>) {}

    companion object {
        /** The same extras as LiveChatActivity.createInstance, for this screen. */
        @JvmStatic
        fun createInstance(
            context: Context,
            eventID: String?,
            offlineEventUUID: String?,
            openState: OnOpenChatState = OnOpenChatState.MESSAGE,
            reportOwnerID: Int? = null,
            sendSosMessage: Boolean = false
        ): Intent = LiveChatActivity.createInstance(context, eventID, offlineEventUUID, openState, reportOwnerID, sendSosMessage)
            .setClass(context, LegacyLiveChatActivity::class.java)
    }
}
