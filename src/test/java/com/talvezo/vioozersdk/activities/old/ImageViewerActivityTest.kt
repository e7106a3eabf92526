/*
 * Opens the image viewer on file URIs. A loaded image gets click listeners for saving, sharing and
 * closing, while a failed load gets none. The visible save text adds a gallery entry. The hidden
 * save button writes a JPEG into Talvezo_Images while a progress dialog shows. The hidden share
 * button leaves a compressed copy in the app's pictures folder.
 */
package com.talvezo.vioozersdk.activities.old

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.belnenor.vioozersdk.R
import com.squareup.picasso.PicassoProvider
import com.talvezo.vioozersdk.custom_views.ZoomImageView
import com.talvezo.vioozersdk.live.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImageViewerActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** Robolectric starts no manifest provider; Picasso.get() takes its context from this one. */
    @Before
    fun startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /**
     * The image URI goes in as the IMAGE_NAME_FULL_SCREEN string extra, and setup runs the
     * activity up to resume.
     */
    private fun open(uri: String) = Robolectric.buildActivity(ImageViewerActivity::class.java,
        Intent(ctx, ImageViewerActivity::class.java).putExtra("IMAGE_NAME_FULL_SCREEN", uri)).setup().get()

    /**
     * Writes an 8 by 6 pixel PNG to the cache with ImageIO and returns its file URI. The width of
     * 8 is checked after loading.
     */
    private fun pngUri(): String = File(ctx.cacheDir, "pic.png").also {
        ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it)
    }.let { Uri.fromFile(it).toString() }

    @Test
    fun showsImageSavesToGalleryAndAFailedLoadSetsNoListeners() {
        // Points at a file that is never written, so this load fails. Its buttons are checked at
        // the end of the test.
        val failed = open(Uri.fromFile(File(ctx.cacheDir, "missing.png")).toString())
        val uri = pngUri()
        val viewer = open(uri)
        val txtSave = viewer.findViewById<View>(R.id.txt_save)
        // Listeners are set only once the image has loaded, which does not happen inside setup, so
        // the test waits for them first.
        waitFor { txtSave.hasOnClickListeners() }
        val shown = viewer.findViewById<ZoomImageView>(R.id.talvezo_sdk_pic).drawable as BitmapDrawable
        assertEquals(8, shown.bitmap.width)
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.button_save_image).visibility)

        txtSave.performClick()
        // The last insert on the content resolver is the gallery entry. Its display name is the
        // whole URI string, not a file name.
        val insert = shadowOf(viewer.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(uri, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(ctx.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())

        for (id in listOf(R.id.txt_save, R.id.button_save_image, R.id.button_share_image)) {
            assertFalse(failed.findViewById<View>(id).hasOnClickListeners())
        }
        viewer.findViewById<View>(R.id.txt_close).performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun hiddenButtonsSaveIntoTalvezoImagesAndShareACompressedCopy() {
        // The hidden save writes under external storage, so storage must be mounted and its root
        // folder must exist.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val uri = pngUri()
        Environment.getExternalStorageDirectory().mkdirs()
        val path = Environment.getExternalStorageDirectory().absolutePath + "/Talvezo_Images/pic.png"
        val viewer = open(uri)
        val save = viewer.findViewById<View>(R.id.button_save_image)
        waitFor { save.hasOnClickListeners() }

        save.performClick()
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)
        // The file is written, but Robolectric's media provider, like Android 10's, refuses a
        // gallery entry that names a file path, so the save reports the failure.
        waitFor { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.talvezo_unknown_error) }
        assertFalse(dialog.isShowing)
        // 0xFF is the first byte of every JPEG start marker, so the file holds JPEG data despite
        // its .png name.
        assertEquals(0xFF, File(path).readBytes()[0].toInt() and 0xFF)
        val insert = shadowOf(viewer.contentResolver).insertStatements.last()
        assertEquals(path, insert.contentValues.getAsString(MediaStore.MediaColumns.DATA))

        // single() fails unless the share click left exactly one file here, and its JPEG_ prefix
        // marks the compressed copy.
        val pictures = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        viewer.findViewById<View>(R.id.button_share_image).performClick()
        assertTrue(pictures.listFiles()!!.single().name.startsWith("JPEG_"))
    }
}
