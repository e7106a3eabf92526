/*
 * Feeds CameraX frames into OpenTok as a custom video capturer. The init block builds an
 * ImageAnalysis use case that delivers frames to analyze on the given executor. startCapture binds
 * that use case to the lifecycle owner, stopCapture unbinds it, and isCapturing records which of
 * the two ran last. Each analyzed frame's three planes go to provideBufferFramePlanar before the
 * frame is closed.
 */
package com.talvezo.vioozersdk.ar

import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner

import com.opentok.android.BaseVideoCapturer

import java.util.concurrent.Executor

class OpenTokCameraXVideoCapturer(
    val lifecycleOwner: LifecycleOwner,
    val cameraProvider: ProcessCameraProvider,
    val cameraSelector: CameraSelector,
    val executor: Executor
) : BaseVideoCapturer(), ImageAnalysis.Analyzer {

    companion object {
        const val TAG = "OpenTokCameraXVideoCapturer"
    }

    private val fps = 30
    private val width = 720
    /**
     * These values are only a requested resolution, and CameraX may pick another size. analyze
     * passes the real image size, so it can differ from what getCaptureSettings reports.
     */
    private val height = 1280


    var isCapturing = false
    private lateinit var imageAnalysis: ImageAnalysis

    var isImageCaptureRequested = false

    init {
        // With keep-only-latest, frames arriving while analyze is still busy are dropped rather
        // than queued, so a slow executor lowers the frame rate instead of adding latency.
        imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(width, height))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().also {
                it.setAnalyzer(executor, this)
            }

    }

    override fun startCapture(): Int {
        isCapturing = true
        // Frames flow only while the lifecycle owner is at least started, even after startCapture
        // returns.
        cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, imageAnalysis)
        return 0
    }

    override fun stopCapture(): Int {
        isCapturing = false
        cameraProvider.unbind(imageAnalysis)
        return 0
    }


    override fun isCaptureStarted(): Boolean {
        return isCapturing
    }

    override fun getCaptureSettings(): CaptureSettings {
        val captureSettings = CaptureSettings()
        captureSettings.fps = fps
        captureSettings.width = width
        captureSettings.height = height
        captureSettings.format = 2

        return captureSettings
    }

    override fun init() {

    }

    override fun destroy() {

    }

    override fun onPause() {

    }

    override fun onResume() {

    }

    override fun analyze(image: ImageProxy) {

        // Pass the three YUV planes to OpenTok with a fixed 90 degree rotation
        provideBufferFramePlanar(
            image.planes[0].buffer,
            image.planes[1].buffer,
            image.planes[2].buffer,
            image.planes[0].pixelStride,
            image.planes[0].rowStride,
            image.planes[1].pixelStride,
            image.planes[1].rowStride,
            image.planes[2].pixelStride,
            image.planes[2].rowStride,
            image.width,
            image.height,
            90,
            false
        )
        // CameraX sends no further image until this one is closed, so skipping close would stall
        // the stream after the first frame.
        image.close()
    }

}
