/*
 * Creates uniquely named empty files for captured images, video and audio, and makes them
 * reachable by other apps and the media scanner. Each create method stamps the prefix with the
 * current local time to the second, and File.createTempFile adds a random part, so two files made
 * in the same second still differ. Image and video files go to the app's external Pictures
 * directory, audio files to the cache directory. getUriForFile turns a created file into a content
 * URI, and addPicToGallery asks the media scanner to index it.
 */
package com.talvezo.vioozersdk.util

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class FileHelper {
    companion object {
        @Throws(IOException::class)
        @JvmStatic
        fun createImageFile(context: Context): File {
            // Create an image file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            // createTempFile creates the empty file on disk right away and throws IOException if
            // the directory cannot be written.
            return File.createTempFile(
                "JPEG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
            )
        }

        @Throws(IOException::class)
        @JvmStatic
        fun createVideoFile(context: Context): File {
            // Create a video file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            return File.createTempFile(
                "VID_${timeStamp}_", /* prefix */
                ".mp4", /* suffix */
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
            )
        }

        @JvmStatic
        fun createPcmAudioFile(context: Context): File {
            // Create a PCM audio file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            return File.createTempFile(
                "PCM_${timeStamp}_", /* prefix */
                ".pcm", /* suffix */
                context.cacheDir /* directory */
            )
        }

        @JvmStatic
        fun createAudioFile(context: Context): File {
            // Create an audio file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            return File.createTempFile(
                "AUDIO_${timeStamp}_", /* prefix */
                ".m4a", /* suffix */
                context.cacheDir /* directory */
            )
        }

        @Throws(IOException::class)
        fun createTempVideoFile(context: Context): File {
            return createVideoFile(context)
        }

        @JvmStatic
        fun getUriForFile(context: Context, file: File): Uri {
            // The authority must match a FileProvider declared in the manifest, otherwise
            // FileProvider throws IllegalArgumentException.
            return FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".balcony.fileprovider",
                file
            )
        }

        @JvmStatic
        fun addPicToGallery(context: Context, file: File) {
            // No MIME type or callback is passed, so the scan runs in the background and its
            // result is never observed.
            MediaScannerConnection.scanFile(
                context, arrayOf(file.path), null, null
            )

        }
    }
}
