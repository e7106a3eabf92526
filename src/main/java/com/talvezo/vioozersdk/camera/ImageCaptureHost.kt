package com.talvezo.vioozersdk.camera

import android.net.Uri

/** The activity hosting CaptureFragment: picks from the gallery, opens the system camera, takes the photo. */
interface ImageCaptureHost {

    fun gallerySelected()

    fun requestSystemImageCapture()

    fun imageCapturedWithUri(uri: Uri)
}
