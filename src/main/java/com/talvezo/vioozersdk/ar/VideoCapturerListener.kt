package com.talvezo.vioozersdk.ar

import android.graphics.Bitmap

/**
 * Receives the image an OptimizedSurfaceVideoCapturer took on request.
 */
interface VideoCapturerListener {
    fun onLiveImageCaptured(bitmap: Bitmap?, width: Int, height: Int)
}
