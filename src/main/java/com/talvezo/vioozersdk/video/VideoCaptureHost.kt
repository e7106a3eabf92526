package com.talvezo.vioozersdk.video

import android.net.Uri

/** The activity hosting CaptureFragment in video mode: opens the system video camera, takes the video. */
interface VideoCaptureHost {

    fun requestSystemVideoCapture()

    fun videoCapturedWithUri(uri: Uri, isFromCamera: Boolean, durationInS: Int)
}
