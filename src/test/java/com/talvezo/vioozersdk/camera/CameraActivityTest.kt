/*
 * Robolectric tests of CameraActivity. Each test opens the screen through open(), which grants the
 * camera permission unless told not to and routes RxJava's computation scheduler to rxClock. It
 * then drives the screen by view clicks, picker indexes or direct calls, and checks visibilities,
 * labels, the CameraX controller and the result handed back to the caller. Setup shuts down the
 * process-wide CameraX provider, then registers a FileProvider and the FakeDevice cameras.
 * Teardown resets the RxJava hooks and CameraX again. Video mode is always picked after
 * pause().stop(), because video use cases here can only bind to a stopped screen.
 */
package com.talvezo.vioozersdk.camera

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.belnenor.vioozersdk.R
import com.talvezo.vioozersdk.live.FakeDevice
import com.talvezo.vioozersdk.live.waitFor
import com.talvezo.vioozersdk.util.FileHelper
import com.wefika.horizontalpicker.HorizontalPicker
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    /**
     * The Robolectric application, shared by the permission grants, the CameraX reset and
     * FileHelper.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Drives the capture button's throttleFirst window. */
    private val rxClock = TestScheduler()

    /**
     * Assigned only by open(); tests use it to pause, stop and destroy the screen, and reading it
     * before open() throws.
     */
    private lateinit var controller: ActivityController<CameraActivity>

    /** CameraX keeps one provider per process: each test starts and leaves it unset, so it sees its own cameras. */
    private fun resetCameraX() = ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()

    /** The host gets the fake cameras and encoders and a fresh FileProvider. */
    @Before
    fun fakeDevice() {
        resetCameraX()
        FakeDevice.startFileProvider()
        // Cameras are registered after the shutdown, so the provider obtained when open() builds
        // the screen sees them.
        FakeDevice.addCameras(app)
    }

    @After
    fun tearDown() {
        // Removes the scheduler handler installed by open(), so later tests get RxJava's own
        // computation scheduler again.
        RxJavaPlugins.reset()
        resetCameraX()
    }

    private fun open(grant: Boolean = true): CameraActivity {
        // With grant = false the camera permission is never granted;
        // withoutCameraPermissionNothingIsBound relies on that path.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The handler is installed before the activity is built, so throttleFirst on the capture
        // button runs on rxClock, whose time moves only through advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { rxClock }
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // controls are laid out before the first assertion.
        controller = Robolectric.buildActivity(CameraActivity::class.java, CameraActivity.createInstance(app)).setup()
        return controller.get()
    }

    /**
     * The cast throws if no fragment carries CaptureFragment.TAG, which fails the test at the
     * lookup.
     */
    private fun CameraActivity.fragment() =
        supportFragmentManager.findFragmentByTag(CaptureFragment.TAG) as CaptureFragment

    private fun CameraActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /**
     * The !! throws when no controller is bound; the no-permission test checks that case with
     * assertNull instead of calling this.
     */
    private fun CameraActivity.camera() = findViewById<PreviewView>(R.id.camera_view).controller!!

    private fun CameraActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Hands an index to the picker's selection listener, as the picker does when a scroll settles. */
    private fun CameraActivity.pick(index: Int) {
        // Reads the library's private listener field by reflection; if that field is renamed,
        // every test that switches modes fails here.
        val field = HorizontalPicker::class.java.getDeclaredField("onItemSelected").apply { isAccessible = true }
        (field.get(findViewById(R.id.captureModePicker)) as HorizontalPicker.OnItemSelected).onItemSelected(index)
    }

    private fun click(activity: CameraActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling the main looper runs the work the click posted, so assertions see the updated
        // views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * which is a DialogInterface.BUTTON_* constant; the cast fails if the latest dialog is not an
     * AlertDialog.
     */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertResult(activity: Activity, uri: Uri, isVideo: Boolean, fromGallery: Boolean) {
        assertTrue(activity.isFinishing)
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(uri, shadow.resultIntent.data)
        // The defaults are the opposite of the expected values, so a missing extra fails the
        // assertion instead of passing by default.
        assertEquals(isVideo, shadow.resultIntent.getBooleanExtra(CameraActivity.EXTRA_IS_VIDEO, !isVideo))
        assertEquals(fromGallery, shadow.resultIntent.getBooleanExtra(CameraActivity.EXTRA_FROM_GALLERY, !fromGallery))
    }

    @Test
    fun opensWithControlsAndReturnsPhotoHandedToHost() {
        val activity = open()
        // A fresh screen starts in photo mode with flash off and the duration at 0:00.
        assertEquals(View.VISIBLE, activity.visibility(R.id.capture_image_button))
        assertEquals(View.GONE, activity.visibility(R.id.capture_video_button))
        assertEquals("Flash off", activity.text(R.id.auto_flash_icon))
        assertEquals("0:00", activity.text(R.id.capture_duration))

        val photo = FileHelper.createImageFile(activity).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Calls the capture callback directly with a real three-byte file, skipping CameraX, which
        // cannot deliver frames here.
        activity.imageCapturedWithUri(Uri.fromFile(photo))
        assertResult(activity, Uri.fromFile(photo), isVideo = false, fromGallery = false)
        // A photo result carries duration 0; the -1 default tells a missing extra apart from that
        // value.
        assertEquals(0, shadowOf(activity).resultIntent.getIntExtra(CameraActivity.EXTRA_DURATION, -1))
    }

    @Test
    fun flashTogglesWithLabelSwitchFlipsCameraAndPickerSwitchesMode() {
        val activity = open()
        // Each click flips both the label and the controller's flash mode, so two clicks return to
        // FLASH_MODE_OFF.
        click(activity, R.id.flash)
        assertEquals("Flash on", activity.text(R.id.auto_flash_icon))
        assertEquals(ImageCapture.FLASH_MODE_ON, activity.camera().imageCaptureFlashMode)
        click(activity, R.id.flash)
        assertEquals("Flash off", activity.text(R.id.auto_flash_icon))
        assertEquals(ImageCapture.FLASH_MODE_OFF, activity.camera().imageCaptureFlashMode)
        click(activity, R.id.change_camera)
        assertEquals(CameraSelector.DEFAULT_FRONT_CAMERA, activity.camera().cameraSelector)
        click(activity, R.id.change_camera)
        assertEquals(CameraSelector.DEFAULT_BACK_CAMERA, activity.camera().cameraSelector)

        // The screen is stopped first because binding the video use case to a started camera needs
        // OpenGL.
        controller.pause().stop()
        activity.pick(1)
        assertEquals(CaptureMode.VIDEO, activity.fragment().captureMode)
        assertEquals(View.GONE, activity.visibility(R.id.capture_image_button))
        assertEquals(View.VISIBLE, activity.visibility(R.id.capture_video_button))
        activity.pick(0)
        assertEquals(CaptureMode.CAMERA, activity.fragment().captureMode)
        assertEquals(View.VISIBLE, activity.visibility(R.id.capture_image_button))
        assertEquals(View.GONE, activity.visibility(R.id.capture_video_button))
    }

    @Test
    fun recordingHidesControlsCountsSecondsAndStopRestoresThem() {
        // Audio permission is granted before opening, alongside the camera permission that open()
        // grants.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = open()
        controller.pause().stop()
        activity.pick(1)
        click(activity, R.id.capture_video_button)
        assertEquals(View.VISIBLE, activity.visibility(R.id.capture_duration))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.captureModePicker))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.change_camera))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.galleryButton))
        val button = activity.findViewById<ImageButton>(R.id.capture_video_button)
        assertEquals(R.drawable.stop_video_button, shadowOf(button.drawable).createdFromResId)
        // Moves the main looper's clock by 7 s, so the per-second counter reads 0:07.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals("0:07", activity.text(R.id.capture_duration))
        assertEquals(View.VISIBLE, activity.visibility(R.id.capture_indicator))

        // 1200 ms on rxClock lets the stop click pass throttleFirst instead of being dropped
        // inside the window opened by the start click.
        rxClock.advanceTimeBy(1200, TimeUnit.MILLISECONDS)
        click(activity, R.id.capture_video_button)
        // The fake cameras deliver no frames, so the recording ends with an error: the controls,
        // button and flag are reset and the error dialog is shown.
        waitFor { ShadowDialog.getLatestDialog() != null }
        // Once the error arrives, the picker, camera switch and gallery button are visible again.
        assertEquals(View.VISIBLE, activity.visibility(R.id.captureModePicker))
        assertEquals(View.VISIBLE, activity.visibility(R.id.change_camera))
        assertEquals(View.VISIBLE, activity.visibility(R.id.galleryButton))
        assertEquals(R.drawable.capture_video_button, shadowOf(button.drawable).createdFromResId)
        assertFalse(activity.fragment().isCapturingVideo)
    }

    @Test
    fun errorDialogRetriesOrAsksHostForSystemCameraByMode() {
        val activity = open()
        val shadow = shadowOf(activity)
        controller.pause().stop()
        activity.pick(1)
        // A null error opens the same dialog a failed capture would.
        activity.fragment().handleCaptureError(null)
        // The neutral button only dismisses: no activity is started and the video button stays
        // shown.
        dialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertNull(shadow.nextStartedActivityForResult)
        assertEquals(View.VISIBLE, activity.visibility(R.id.capture_video_button))
        activity.fragment().handleCaptureError(null)
        // In video mode the positive button asks for the system video camera.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadow.nextStartedActivityForResult.intent.action)

        activity.pick(0)
        activity.fragment().handleCaptureError(null)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val request = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        val file = FileHelper.createImageFile(activity).parentFile!!.resolve(output.lastPathSegment!!)
        // The reply has no data intent, so the returned URI can only come from the output file the
        // activity chose.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
        assertResult(activity, Uri.fromFile(file), isVideo = false, fromGallery = false)
    }

    @Test
    fun galleryPickComesBackAsGalleryResult() {
        val activity = open()
        // The gallery button starts an ACTION_GET_CONTENT request for a result.
        click(activity, R.id.galleryButton)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = Uri.fromFile(FileHelper.createImageFile(activity))
        // The picked URI comes back as the reply's data and is returned with fromGallery true.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertResult(activity, picked, isVideo = false, fromGallery = true)
    }

    @Test
    fun withoutCameraPermissionNothingIsBound() {
        val activity = open(grant = false)
        // Without the permission no controller is attached to the preview.
        assertNull(activity.findViewById<PreviewView>(R.id.camera_view).controller)
        // Both clicks are ignored: the label stays "Flash off", no activity is started and the
        // screen keeps running.
        click(activity, R.id.flash)
        click(activity, R.id.galleryButton)
        assertEquals("Flash off", activity.text(R.id.auto_flash_icon))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(activity.isFinishing)
        controller.pause().stop().destroy()
    }
}
