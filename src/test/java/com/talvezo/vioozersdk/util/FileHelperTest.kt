/*
 * Checks FileHelper's capture files with a file provider started before each test. Images and
 * videos land in the app's external pictures directory and audio files in the cache. Each file
 * gets a content URI under the package's provider authority, whose path starts with a folder name
 * and file-name prefix. A file outside those roots is refused, and pictures are passed to the
 * media scanner.
 */
package com.talvezo.vioozersdk.util

import android.os.Environment
import com.app.vioozerapp.BuildConfig
import com.talvezo.vioozersdk.live.FakeDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileHelperTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Every URI returned by getUriForFile must carry this authority, which is the application id
     * plus a fixed suffix.
     */
    private val authority = BuildConfig.APPLICATION_ID + ".balcony.fileprovider"

    /**
     * Runs before each test because getUriForFile needs the provider registered.
     */
    @Before
    fun startProvider() = FakeDevice.startFileProvider()

    @Test
    fun makesCaptureFilesInTheProviderFoldersAndScansPictures() {
        val pictures = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val made = listOf(
            Triple(FileHelper.createImageFile(ctx), "pictures/JPEG_", ".jpg"),
            Triple(FileHelper.createVideoFile(ctx), "pictures/VID_", ".mp4"),
            Triple(FileHelper.createPcmAudioFile(ctx), "cache/PCM_", ".pcm"),
            Triple(FileHelper.createAudioFile(ctx), "cache/AUDIO_", ".m4a"))
        for ((file, prefix, suffix) in made) {
            // The first segment of the prefix picks the expected directory: "pictures" means
            // external pictures; anything else means the cache.
            assertEquals(if (prefix.startsWith("pictures")) pictures else ctx.cacheDir, file.parentFile)
            assertTrue(file.name, file.name.endsWith(suffix))
            val uri = FileHelper.getUriForFile(ctx, file)
            assertEquals(authority, uri.authority)
            // Only the start (folder and name prefix) and the end (the file name) of the URI path
            // are checked.
            assertTrue(uri.path, uri.path!!.startsWith("/$prefix") && uri.path!!.endsWith(file.name))
        }
        FileHelper.addPicToGallery(ctx, made[0].first)
        // Robolectric's shadow records the paths passed to MediaScannerConnection, so the image's
        // path must be among them.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(made[0].first.path))
    }

    @Test
    fun refusesAFileOutsideThePaths() {
        assertThrows(IllegalArgumentException::class.java) {
            // filesDir is not one of the provider's roots, so the URI request throws
            // IllegalArgumentException.
            FileHelper.getUriForFile(ctx, File(ctx.filesDir, "outside.jpg"))
        }
    }
}
