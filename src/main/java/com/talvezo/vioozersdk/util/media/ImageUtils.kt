package com.talvezo.vioozersdk.util.media

import android.content.Context
import android.graphics.Bitmap
import com.talvezo.vioozersdk.util.FileHelper
import com.talvezo.vioozersdk.util.log.BLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Writes bitmaps as JPEG files into new image files made by FileHelper.
 */
object ImageUtils {
    private const val TAG = "ImageUtils"
    private const val DEFAULT_QUALITY = 85
    private const val THUMBNAIL_SIZE = 320

    @JvmStatic
    fun createCompressedImageFileFromBitmap(context: Context, bitmap: Bitmap): File? =
        createCompressedImageFileFromBitmap(context, bitmap, DEFAULT_QUALITY)

    /** The new JPEG file at [quality] (0-100), or null when it could not be written. */
    @JvmStatic
    fun createCompressedImageFileFromBitmap(context: Context, bitmap: Bitmap, quality: Int): File? =
        try {
            FileHelper.createImageFile(context).also { file ->
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            }
        } catch (e: IOException) {
            BLog.e(TAG, "image file not written: $e")
            null
        }

    /** A JPEG of the bitmap scaled down so its longer side is at most THUMBNAIL_SIZE pixels. */
    @JvmStatic
    fun createThumbnailFile(context: Context, bitmap: Bitmap): File? {
        val scale = min(1f, THUMBNAIL_SIZE.toFloat() / max(bitmap.width, bitmap.height))
        val thumb = Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true
        )
        val file = createCompressedImageFileFromBitmap(context, thumb)
        // createScaledBitmap returns the bitmap itself when the size is unchanged; the caller owns it.
        if (thumb !== bitmap) thumb.recycle()
        return file
    }
}
