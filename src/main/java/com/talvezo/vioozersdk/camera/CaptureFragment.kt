/*
 * Shows a CameraX preview and lets the user take a photo or record a video with sound, then passes
 * the result to the hosting activity through ImageCaptureHost or VideoCaptureHost. Views, the
 * single-thread executor and a LifecycleCameraController tied to the view lifecycle are set up
 * only when the camera permission is granted. configCaptureMode decides which use case is enabled
 * and which capture button shows. Capture callbacks run on cameraExecutor, and UI work is posted
 * back with runOnUiThread. While recording, a Handler-driven timer counts seconds in
 * videoDurationCounter, which the Finalize event reads before stopCapture resets it, and errors
 * open a dialog offering a retry or the system capture app.
 */
package com.talvezo.vioozersdk.camera

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.video.AudioConfig
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.rxbinding2.view.RxView
import com.belnenor.vioozersdk.R
import com.talvezo.vioozersdk.util.FileHelper
import com.talvezo.vioozersdk.util.log.BLog
import com.talvezo.vioozersdk.video.VideoCaptureHost
import com.wefika.horizontalpicker.HorizontalPicker
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CaptureFragment : Fragment() {

    companion object {

        const val TAG = "CaptureFragment"

        /**
         * Bundle key under which the enum name of captureMode is stored and later parsed back with
         * CaptureMode.valueOf.
         */
        const val SAVED_STATE_CAPTURE_MODE = "SAVED_STATE_CAPTURE_MODE"
    }

    /**
     * Handler on which timerRunnable reschedules itself once a second until stopDurationTimer
     * removes it.
     */
    val timerHandler: Handler = Handler()

    /**
     * Starts as CAMERA, is restored in onCreateView, and changes only in configCaptureMode, so
     * after configuration it matches the enabled use case.
     */
    var captureMode = CaptureMode.CAMERA

    private lateinit var capture_duration: TextView

    private lateinit var capture_indicator: ImageView

    private lateinit var capture_image_button: ImageButton

    private lateinit var backButton: ImageButton

    private lateinit var galleryButton: ImageButton

    private lateinit var capture_video_button: ImageButton

    private lateinit var flash: RelativeLayout

    private lateinit var auto_flash_icon: TextView

    private lateinit var change_camera: ImageView

    private lateinit var previewView: PreviewView

    private lateinit var cameraController: LifecycleCameraController

    private lateinit var cameraExecutor: ExecutorService

    /**
     * Seconds elapsed in the current recording; volatile because the timer writes it on the
     * handler's thread while the Finalize callback reads it on cameraExecutor.
     */
    @Volatile
    var videoDurationCounter: Int = 0

    /**
     * Handle of the active recording, used only to stop it when the video button is pressed again.
     */
    var videoRecording: Recording? = null

    /**
     * True from the start of a recording until the block posted by stopCapture clears it; it
     * decides whether a video-button press starts or stops a recording.
     */
    var isCapturingVideo = false

    private lateinit var captureModePicker : HorizontalPicker

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The saved mode is restored before the views exist; configCamera applies it later to the
        // controller and the buttons.
        if (savedInstanceState != null) {
            val captureModeValue = savedInstanceState.getString(SAVED_STATE_CAPTURE_MODE)
            if(captureModeValue != null)
                captureMode = CaptureMode.valueOf(captureModeValue)

        }



        return inflater.inflate(R.layout.fragment_capture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        BLog.d(TAG, "onViewCreated")

        context?.also {
            // Without the permission no view is bound and no camera is configured, which is why
            // onDestroyView and onPause check isInitialized.
            if (ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                return
            }

            bindViews(view)

            // Shows "0:00" before any recording, because the counter starts at zero.
            refreshDurationString()
            // Made before configCamera because both the photo and the video path hand this
            // executor to CameraX for their callbacks.
            cameraExecutor = Executors.newSingleThreadExecutor()

            configCamera()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Without the camera permission onViewCreated returns before the executor is made.
        if (::cameraExecutor.isInitialized) cameraExecutor.shutdown()
    }

    private fun bindViews(view: View) {
        flash = view.findViewById(R.id.flash)

        capture_duration = view.findViewById(R.id.capture_duration)
        capture_indicator = view.findViewById(R.id.capture_indicator)
        auto_flash_icon = view.findViewById(R.id.auto_flash_icon)

        previewView = view.findViewById(R.id.camera_view)
        galleryButton = view.findViewById(R.id.galleryButton)
        capture_video_button = view.findViewById(R.id.capture_video_button)
        capture_image_button = view.findViewById(R.id.capture_image_button)

        change_camera = view.findViewById(R.id.change_camera)
        captureModePicker = view.findViewById(R.id.captureModePicker)

        backButton = view.findViewById(R.id.backButton)
        backButton.setOnClickListener(View.OnClickListener { activity?.onBackPressed() })

        // throttleFirst ignores further clicks for 1200 ms after one is taken, so a quick double
        // tap cannot start and at once stop a recording.
        RxView.clicks(capture_video_button)
            .throttleFirst(1200L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onCaptureVideoClicked() }

        capture_image_button.setOnClickListener { onCaptureImageClicked() }

        galleryButton.setOnClickListener {
            (activity as? ImageCaptureHost)?.gallerySelected()
        }
    }

    override fun onPause() {
        // Without the camera permission onViewCreated binds no views, and no timer runs.
        if (::capture_indicator.isInitialized) stopDurationTimer()

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(SAVED_STATE_CAPTURE_MODE, captureMode.name)

        super.onSaveInstanceState(outState)

    }

    private fun configCamera() {

        val ctx = context ?: return

        // Binding to viewLifecycleOwner ties the camera to the fragment's view, so it opens and
        // closes with the view rather than with the fragment.
        cameraController = LifecycleCameraController(ctx)

        cameraController.bindToLifecycle(viewLifecycleOwner)

        previewView.controller = cameraController

        cameraController.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        // Asks for a portrait 1080 by 1920 target size for still photos.
        cameraController.setImageCaptureTargetSize(
            CameraController.OutputSize(
                Size(
                    1080,
                    1920,

                    )
            )
        )

        change_camera.setOnClickListener() {
            // Toggles between the default back and front cameras; any selector other than the
            // default back one switches to the back camera.
            cameraController.cameraSelector =
                if (cameraController.cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA)
                    CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA
        }

        // Flash starts off, and the flash button toggles only between ON and OFF, keeping the
        // auto_flash_icon text in step with the mode.
        cameraController.imageCaptureFlashMode = ImageCapture.FLASH_MODE_OFF
        flash.setOnClickListener {

            if (cameraController.imageCaptureFlashMode == ImageCapture.FLASH_MODE_ON) {
                cameraController.imageCaptureFlashMode =
                    ImageCapture.FLASH_MODE_OFF
                auto_flash_icon.setText(R.string.flash_off)
            } else {
                cameraController.imageCaptureFlashMode = ImageCapture.FLASH_MODE_ON
                auto_flash_icon.setText(R.string.flash_on)
            }

        }

        // HD is tried first, then SD; if neither is supported, the fallback takes the nearest
        // quality below HD, or above it when none is lower.
        cameraController.videoCaptureQualitySelector = QualitySelector.fromOrderedList(
            listOf(Quality.HD, Quality.SD),
            FallbackStrategy.lowerQualityOrHigherThan(Quality.HD)
        )

        // Applies the restored or default mode now that the controller exists.
        configCaptureMode(captureMode)

        // Picker index 0 selects photos and 1 selects video; any other index is ignored.
        captureModePicker.setOnItemSelectedListener {
            if(it == 0){

                configCaptureMode(CaptureMode.CAMERA)
            }else if(it == 1){

                configCaptureMode(CaptureMode.VIDEO)
            }
        }

    }

    /**
     * Enables exactly one use case per mode and shows the matching capture button; for VIDEO the
     * image button is hidden, the video button shown and only VIDEO_CAPTURE enabled. captureMode
     * is set last, after the configuration is applied.
     */
    private fun configCaptureMode(newMode : CaptureMode) {
        BLog.d(TAG, "configCaptureMode $newMode")

        when(newMode){

            CaptureMode.VIDEO -> {
                capture_image_button.visibility = View.GONE
                capture_video_button.visibility = View.VISIBLE

                cameraController.setEnabledUseCases(CameraController.VIDEO_CAPTURE)
            }
            CaptureMode.CAMERA -> {

                capture_image_button.visibility = View.VISIBLE
                capture_video_button.visibility = View.GONE

                cameraController.setEnabledUseCases(CameraController.IMAGE_CAPTURE)
            }
        }

        captureMode = newMode
    }


    /**
     * The neutral button rebinds the camera through resetCamera, and the positive button asks the
     * host activity for the system capture app that matches the current mode; the cause is not
     * shown to the user.
     */
    fun handleCaptureError(cause : Throwable?){

        // Capture callbacks run on cameraExecutor, so the dialog is built on the UI thread.
        activity?.runOnUiThread { context?.also { ctx ->
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.talvezo_unknown_error)
                .setMessage(R.string.talvezo_unknown_error_message)
                .setNeutralButton(
                    R.string.talvezo_retry
                ) { dialog: DialogInterface?, which: Int ->
                    resetCamera()
                }
                .setPositiveButton(R.string.ar_error_legacy) { dialog: DialogInterface?, which: Int ->

                    if(captureMode == CaptureMode.CAMERA){
                        (activity as ImageCaptureHost?)?.requestSystemImageCapture()

                    }else {
                        (activity as VideoCaptureHost?)?.requestSystemVideoCapture()
                    }

                }
                .show()

        } }
    }

    /**
     * Rebinds the existing controller to the view lifecycle and reapplies the current mode, only
     * while the camera permission is granted; no new controller is made.
     */
    private fun resetCamera(){

        context?.also {
            if (ActivityCompat.checkSelfPermission(
                    it,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                return
            }

            cameraController.bindToLifecycle(viewLifecycleOwner)

            configCaptureMode(captureMode)
        }

    }

    /**
     * Presses in CAMERA mode do nothing. A press during a recording only asks it to stop; the UI
     * is restored later when the Finalize event arrives.
     */
    @Throws(IOException::class)
    private fun onCaptureVideoClicked() {

        val ctx = context ?: return

        if (captureMode === CaptureMode.VIDEO) {

            if (isCapturingVideo) {

                videoRecording?.stop()

            } else {

                // Controls that would change the camera or the mode are hidden for the length of
                // the recording.
                capture_duration.visibility = View.VISIBLE
                capture_image_button.visibility = View.GONE
                galleryButton.visibility = View.INVISIBLE
                captureModePicker.visibility = View.INVISIBLE
                change_camera.visibility = View.INVISIBLE

                capture_video_button.setImageResource(R.drawable.stop_video_button)

                val savedVideo: File =
                    FileHelper.createTempVideoFile(ctx)

                // Set before startRecording, so the next accepted press stops the recording
                // instead of starting another.
                isCapturingVideo = true

                val outputOptions =
                    FileOutputOptions.Builder(savedVideo)
                        .build()

                // Audio is recorded along with the video.
                val audioConfig = AudioConfig.create(true)

                // The listener runs on cameraExecutor and reacts only to Finalize, which arrives
                // once the recording has ended, whether normally or with an error.
                videoRecording = cameraController.startRecording(
                    outputOptions,
                    audioConfig,
                    cameraExecutor
                ) { recordEvent ->

                    if (recordEvent is VideoRecordEvent.Finalize) {
                        if (!recordEvent.hasError()) {
                            // The counter is read before stopCapture posts its reset to the UI
                            // thread.
                            val duration = videoDurationCounter
                            stopCapture()

                            // For file output this URI points at the temp file made above.
                            val uri: Uri = recordEvent.outputResults.outputUri
                            returnVideoWithUri(uri, duration)
                        } else {

                            // On failure the recording UI is restored first, then the error dialog
                            // is shown.
                            BLog.e(TAG, "videoCaptureError: ${recordEvent.error}")
                            stopCapture()
                            handleCaptureError(recordEvent.cause)

                        }
                    }
                }

                // The first tick comes one second after the recording is requested, so the label
                // reads "0:01" after one second.
                startDurationTimer()
            }
        }
    }

    /**
     * Returns early when no recording is active; otherwise the timer stop, which also resets the
     * counter, and the restoring of the button and hidden controls are posted to the UI thread.
     */
    private fun stopCapture() {

        if (!isCapturingVideo) return

        activity?.runOnUiThread {
            stopDurationTimer()
            capture_video_button.setImageResource(R.drawable.capture_video_button)
            captureModePicker.visibility = View.VISIBLE
            change_camera.visibility = View.VISIBLE
            galleryButton.visibility = View.VISIBLE
            isCapturingVideo = false
        }

    }

    /**
     * Runs on cameraExecutor from the Finalize event and does nothing when the activity is not a
     * VideoCaptureHost. The file is reported to the host on the UI thread only when the retriever
     * says it has a video track; otherwise, or if reading fails, the error dialog opens.
     */
    private fun returnVideoWithUri(uri: Uri, duration: Int) {

        (activity as? VideoCaptureHost?)?.also { videoHost ->

            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                if ("yes" == mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) {
                    activity?.runOnUiThread {
                        videoHost.videoCapturedWithUri(
                            uri,
                            true,
                            duration
                        )
                    }
                } else {
                    handleCaptureError(null)
                }
            } catch (e: Exception) {
                handleCaptureError(e)
            } finally {
                // The retriever is released on every path, including after an error.
                mmr.release()
            }
        }
    }

    /**
     * Starts the blinking indicator and schedules the first tick one second later.
     */
    private fun startDurationTimer() {

        showLiveWithBlinking()
        timerHandler.postDelayed(timerRunnable, 1000)

    }

    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            updateTimer()
        }
    }

    /**
     * Each tick adds one second, refreshes the label and reschedules itself, so the chain runs
     * until stopDurationTimer removes the pending tick; after three ticks the label reads "0:03".
     */
    private fun updateTimer() {

        videoDurationCounter++
        refreshDurationString()

        timerHandler.postDelayed(timerRunnable, 1000)

    }

    /**
     * Removing the callback cancels the pending tick, and the reset counter makes the next
     * recording count from zero.
     */
    private fun stopDurationTimer() {

        hideLiveWithBlinking()
        timerHandler.removeCallbacks(timerRunnable)

        videoDurationCounter = 0
    }

    private fun showLiveWithBlinking() {

        // The indicator blinks for as long as a recording runs; hideLiveWithBlinking stops the
        // animation and hides it again.
        capture_indicator.visibility = View.VISIBLE
        val blinkAnimation =
            AnimationUtils.loadAnimation(context, R.anim.blink)
        capture_indicator.startAnimation(blinkAnimation)
    }

    private fun hideLiveWithBlinking() {

        capture_indicator.visibility = View.INVISIBLE
        capture_indicator.clearAnimation()
    }

    private fun refreshDurationString() {

        // The counter is split into minutes and seconds, for example 7 -> "0:07" and 75 -> "1:15".
        capture_duration.text = String.format("%d:%02d", videoDurationCounter / 60, videoDurationCounter % 60)
    }

    /**
     * Acts only in CAMERA mode; the photo is written to a file from FileHelper.createImageFile,
     * and both callbacks run on cameraExecutor.
     */
    private fun onCaptureImageClicked() {

        val ctx = context ?: return

        if (captureMode === CaptureMode.CAMERA) {

            val savedPhoto = FileHelper.createImageFile(ctx)

            val outputOptions = ImageCapture.OutputFileOptions.Builder(savedPhoto)
                .setMetadata(
                    ImageCapture.Metadata().apply {
                        // The saved image is not flipped horizontally, whichever camera took it.
                        isReversedHorizontal = false
                    }
                )
                .build()

            cameraController.takePicture(outputOptions, cameraExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onError(exc: ImageCaptureException) {
                        // A failed capture is logged and the error dialog offers a retry or the
                        // system camera.
                        BLog.e(TAG, "ImageCaptureException: $exc")
                        handleCaptureError(exc)
                    }

                    // The file is checked and reported on the UI thread; an empty file is dropped
                    // with no report and no dialog.
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {

                        activity?.runOnUiThread {
                            // An empty file means nothing was written
                            if (savedPhoto.length() != 0L) {
                                val savedUri = Uri.fromFile(savedPhoto)
                                returnPhotoWithUri(savedUri)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Does nothing when the activity is not an ImageCaptureHost.
     */
    private fun returnPhotoWithUri(uri: Uri) {
        (activity as? ImageCaptureHost)?.imageCapturedWithUri(uri)
    }
}
