package com.talvezo.vioozersdk.ar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import com.opentok.android.BaseVideoCapturer

/**
 * An OpenTok capturer that sends what a view shows: while capturing it draws the view into a
 * bitmap every frame and hands its pixels to the publisher. The bitmap and pixel buffer are reused
 * while the view keeps its size. requestImageCapture gives a copy of the next frame to
 * imageCapturedListener.
 */
class OptimizedSurfaceVideoCapturer(private val view: View) : BaseVideoCapturer() {

    var imageCapturedListener: VideoCapturerListener? = null

    private val fps = 15
    private var isCapturing = false
    private var isImageCaptureRequested = false
    private var bitmap: Bitmap? = null
    private var pixels = IntArray(0)
    private val handler = Handler(Looper.getMainLooper())
    private val frameRunnable = object : Runnable {
        override fun run() {
            captureFrame()
            handler.postDelayed(this, 1000L / fps)
        }
    }

    fun requestImageCapture() {
        isImageCaptureRequested = true
    }

    /**
     * Skips frames while the view is not laid out (no size to draw).
     */
    private fun captureFrame() {
        val width = view.width
        val height = view.height
        if (width == 0 || height == 0) return
        val frame = bitmap?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                bitmap = it
                pixels = IntArray(width * height)
            }
        frame.eraseColor(Color.TRANSPARENT)
        view.draw(Canvas(frame))
        frame.getPixels(pixels, 0, width, 0, 0, width, height)
        provideIntArrayFrame(pixels, ARGB, width, height, 0, false)
        if (isImageCaptureRequested) {
            isImageCaptureRequested = false
            imageCapturedListener?.onLiveImageCaptured(frame.copy(Bitmap.Config.ARGB_8888, false), width, height)
        }
    }

    override fun init() {
        // Nothing to prepare: the view is drawn on the main thread when capture starts.
    }

    override fun startCapture(): Int {
        isCapturing = true
        handler.post(frameRunnable)
        return 0
    }

    override fun stopCapture(): Int {
        isCapturing = false
        handler.removeCallbacks(frameRunnable)
        return 0
    }

    override fun destroy() {
        stopCapture()
    }

    override fun isCaptureStarted(): Boolean = isCapturing

    override fun getCaptureSettings(): CaptureSettings {
        val captureSettings = CaptureSettings()
        captureSettings.fps = fps
        captureSettings.width = view.width
        captureSettings.height = view.height
        captureSettings.format = ARGB
        return captureSettings
    }

    override fun onPause() {
        handler.removeCallbacks(frameRunnable)
    }

    override fun onResume() {
        if (isCapturing) handler.post(frameRunnable)
    }
}
