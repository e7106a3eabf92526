package com.talvezo.vioozersdk.camera

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.belnenor.vioozersdk.R
import com.talvezo.vioozersdk.activities.base.BaseBalconyActivity
import com.talvezo.vioozersdk.util.FileHelper
import com.talvezo.vioozersdk.video.VideoCaptureHost
import java.io.File

/**
 * Hosts CaptureFragment and returns the photo or video taken (by the fragment, the system camera or
 * the gallery) to its caller as the activity result.
 */
class CameraActivity : BaseBalconyActivity(), ImageCaptureHost, VideoCaptureHost {

    companion object {
        const val EXTRA_IS_VIDEO = "EXTRA_IS_VIDEO"
        const val EXTRA_DURATION = "EXTRA_DURATION"
        const val EXTRA_FROM_GALLERY = "EXTRA_FROM_GALLERY"

        private const val REQUEST_GALLERY = 1
        private const val REQUEST_SYSTEM_IMAGE = 2
        private const val REQUEST_SYSTEM_VIDEO = 3

        fun createInstance(context: Context): Intent = Intent(context, CameraActivity::class.java)
    }

    /** The file the system camera writes the photo into. */
    private var systemImageFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.camera_container, CaptureFragment(), CaptureFragment.TAG)
                .commit()
        }
    }

    override fun gallerySelected() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        startActivityForResult(intent, REQUEST_GALLERY)
    }

    override fun requestSystemImageCapture() {
        val file = FileHelper.createImageFile(this)
        systemImageFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileHelper.getUriForFile(this, file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_SYSTEM_IMAGE)
    }

    override fun requestSystemVideoCapture() {
        startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_SYSTEM_VIDEO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQUEST_SYSTEM_IMAGE -> systemImageFile?.let { imageCapturedWithUri(Uri.fromFile(it)) }
            REQUEST_SYSTEM_VIDEO -> data?.data?.let { videoCapturedWithUri(it, true, durationInS(it)) }
            REQUEST_GALLERY -> data?.data?.let {
                if (contentResolver.getType(it)?.startsWith("video/") == true)
                    videoCapturedWithUri(it, false, durationInS(it))
                else finishWith(it, false, 0, true)
            }
        }
    }

    override fun imageCapturedWithUri(uri: Uri) {
        finishWith(uri, false, 0, false)
    }

    override fun videoCapturedWithUri(uri: Uri, isFromCamera: Boolean, durationInS: Int) {
        finishWith(uri, true, durationInS, !isFromCamera)
    }

    private fun finishWith(uri: Uri, isVideo: Boolean, durationInS: Int, isFromGallery: Boolean) {
        setResult(
            RESULT_OK, Intent().setData(uri)
                .putExtra(EXTRA_IS_VIDEO, isVideo)
                .putExtra(EXTRA_DURATION, durationInS)
                .putExtra(EXTRA_FROM_GALLERY, isFromGallery)
        )
        finish()
    }

    private fun durationInS(uri: Uri): Int {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(this, uri)
        val durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        mmr.release()
        return (durationMs / 1000).toInt()
    }
}
