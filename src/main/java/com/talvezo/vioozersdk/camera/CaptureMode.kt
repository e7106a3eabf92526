package com.talvezo.vioozersdk.camera

/** What the capture screen takes: a photo or a video. */
enum class CaptureMode {
    CAMERA, VIDEO
}
