/*
 * Runs the live chat screen with an AR camera view, streaming the AR scene as the outgoing video.
 * bindViews ties the scene view and its SceneViewRenderer to a lifecycle driven by hand, which
 * initAR, onResumeAR, onPauseAR and onDestroyAR then move through its states. Once ARCore is
 * installed the lifecycle starts and isArInitialized gates marker updates and the started flag
 * kept in prefs. Renderer callbacks show or hide a calibration banner and may open the map once. A
 * debug mode writes CSV rows every 500 ms to a log file and to control connections, switched by a
 * button or a "live_debug" signal.
 */
package com.talvezo.vioozersdk.live

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.opentok.android.BaseVideoRenderer
import com.opentok.android.Connection
import com.opentok.android.Publisher
import com.belnenor.vioozersdk.R
import com.talvezo.vioozersdk.ar.ChatLaunchHelper
import com.talvezo.vioozersdk.ar.OptimizedSurfaceVideoCapturer
import com.talvezo.vioozersdk.ar.VideoCapturerListener
import com.talvezo.vioozersdk.live.geospatial.ArPoint
import com.talvezo.vioozersdk.live.geospatial.ArPointType
import com.talvezo.vioozersdk.live.geospatial.LiveArView
import com.talvezo.vioozersdk.live.sceneview.CustomLifecycleOwner
import com.talvezo.vioozersdk.live.sceneview.Mode
import com.talvezo.vioozersdk.live.sceneview.SceneViewRenderer
import com.talvezo.vioozersdk.network.models.FocusPointType
import com.talvezo.vioozersdk.network.models.ServerFocusPoint
import com.talvezo.vioozersdk.util.PermissionsHelper
import com.talvezo.vioozersdk.util.log.ARLog
import com.talvezo.vioozersdk.util.log.BLog
import com.talvezo.vioozersdk.util.media.ImageUtils
import com.talvezo.vioozersdk.util.prefs.BalconyUnsecuredPrefs
import io.github.sceneview.ar.ARSceneView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

class LiveChatActivity : BaseLiveChatActivity(), VideoCapturerListener, LiveArView {

    lateinit var sceneView: ARSceneView

    /**
     * Whether the ARCore install request was already shown to the user.
     */
    private var installRequested = false

    /**
     * Owns the lifecycle given to both the scene view and the renderer: created in bindViews,
     * started once ARCore reports INSTALLED, resumed and paused through the AR hooks, and
     * destroyed in onDestroyAR.
     */
    private val arLifecycle = CustomLifecycleOwner()
    private lateinit var arRenderer: SceneViewRenderer

    var capturer: OptimizedSurfaceVideoCapturer? = null

    /**
     * Together these let the map open on its own at most once: the first marks an automatic open,
     * and the second is set when the user closes that map, blocking later automatic opens.
     */
    private var wasMapOpenedBecauseARIssues = false
    private var hasUserAlreadyIgnoredARIssues = false

    // Debug AR Logging
    private var isARLogging = false
    private val loggerRunnable = Runnable { logLocationData() }

    private val arTrackingExpiryRunnable = Runnable { onARCoreTrackingTimerExpiry() }
    private val hideARUnstableUIRunnable = Runnable { hideARCoreUnstableUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun bindViews() {
        super.bindViews()
        sceneView = findViewById(R.id.scene_view)

        // The lifecycle and the session configuration hook are attached before
        // arLifecycle.create(), so the renderer sees the session from its first lifecycle event.
        sceneView.setLifecycle(arLifecycle.lifecycle)
        arRenderer = SceneViewRenderer(this, arLifecycle.lifecycle)
        sceneView.configureSession { session: Session, config: Config ->
            arRenderer.configureSession(session, config)
        }

        arLifecycle.create()
        logButton.setOnClickListener(::onLogButtonClick)
        // A long press toggles geospatial mode, while a short press toggles logging.
        logButton.setOnLongClickListener { onGeoButtonClick(it); true }
        findViewById<View>(R.id.live_refresh_button).setOnClickListener(::onRefreshClick)
    }

    val arTrackingExpiryMillis = 700L
    /**
     * Used by resetAR: the calibration banner is hidden 4000 ms after a reset.
     */
    val hideARUnstableUIMillis = 4000L

    // region Buttons callbacks
    private fun onLogButtonClick(view: View) {
        setLogLocationData(enabled = !isARLogging)
    }

    private fun onGeoButtonClick(view: View) {

        if (arRenderer.geoSpatialEnabled) {
            arRenderer.geoSpatialEnabled = false
            logButton.text = "GEO DISABLED"
        } else {
            arRenderer.geoSpatialEnabled = true
            logButton.text = "GEO ENABLED"
        }

    }

    private fun onRefreshClick(view: View) {
        // manually invoke the function
        onTrackingStateChanged()
    }
    // endregion

    override fun getLayout() = R.layout.activity_live_chat

    override fun onPause() {
        super.onPause()
        if (isArInitialized) {
            // Clearing the flag here, and setting it again in onResumeAR, keeps the stored flag
            // true only between an AR start or resume and the next pause.
            markARCoreEndedCleanly()
        }
    }

    /**
     * Stores the started flag together with the open event ID and the report owner ID; each ID is
     * written only when it is non-null.
     */
    fun markARCoreStarted() {

        // save local flag that AR has started
        BalconyUnsecuredPrefs.getInstance(this).putARCoreStartedFlag(true)

        // info about the open chat
        eventID?.let { BalconyUnsecuredPrefs.getInstance(this).setOpenChatEventID(it) }
        reportOwner?.let { BalconyUnsecuredPrefs.getInstance(this).openChatReportOwnerID = it.id }
    }

    fun markARCoreEndedCleanly() {
        BalconyUnsecuredPrefs.getInstance(this).putARCoreStartedFlag(false)
    }

    override fun configVideoPublisher() {

        BLog.d("OpenTok", "configVideoPublisher")


        // The capturer takes its frames from the scene view, so the published video shows the AR
        // scene. It also reports still images back through onLiveImageCaptured.
        capturer = OptimizedSurfaceVideoCapturer(sceneView)
        capturer?.imageCapturedListener = this

        publisher = Publisher.Builder(this)
            .frameRate(Publisher.CameraCaptureFrameRate.FPS_30)
            .resolution(Publisher.CameraCaptureResolution.HIGH)
            .capturer(capturer)
            .audioTrack(true)
            .videoTrack(true)
            .name("{\"event_id\": \"${eventID}\", \"user_id\": \"${userID}\"}")
            .build()

        publisher?.renderer?.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
        publisher?.setPublisherListener(this)
    }

    override fun requestLiveImage() {
        // The image arrives later and asynchronously in onLiveImageCaptured.
        capturer?.requestImageCapture()
    }

    override fun onLiveImageCaptured(bitmap: Bitmap?, width: Int, height: Int) {

        // Cropping and writing the two files run on the IO scheduler, and the presenter or error
        // handler is called on the main thread. The subscription is registered through
        // addDisposable.
        val disposable =
            Single.create<Pair<File, File>> { emitter ->
                if (bitmap != null) {
                    // Crops the top-left width×height region. Both bitmaps are recycled right
                    // after the files are written, before the result is emitted.
                    val bmCropped = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                    val imageFile = ImageUtils.createCompressedImageFileFromBitmap(this, bmCropped)
                    val previewFile = ImageUtils.createThumbnailFile(this, bmCropped)
                    bitmap.recycle()
                    bmCropped.recycle()

                    // If either the compressed file or the thumbnail could not be created, the
                    // whole capture fails with "invalid image".
                    if (imageFile != null && previewFile != null) {
                        emitter.onSuccess(Pair(imageFile, previewFile))
                    } else {
                        emitter.onError(Exception("invalid image"))
                    }

                } else {
                    emitter.onError(Exception("invalid image"))
                }
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { imagePair ->
                        liveChatPresenter.handleImage(imagePair.first, imagePair.second, false)
                    },
                    { throwable ->
                        handleApiError(throwable)
                    }
                )

        addDisposable(disposable)
    }

    override fun onSignalReceived(
        session: com.opentok.android.Session?,
        type: String?,
        data: String?,
        connection: Connection?
    ) {
        super.onSignalReceived(session, type, data, connection)
        if (type != null && data != null) {
            if (type == "live_debug" && data != null) {
                val json = JSONObject(data)
                // Only signals whose "origin" equals "control" can switch logging. A missing
                // "enabled" key leaves it unchanged.
                if (json.has("origin") && json["origin"] == "control") {
                    if (json.has("enabled")) {
                        setLogLocationData(enabled = json.getBoolean("enabled"))
                    }
                }
            }
        }
    }

    private fun setLogLocationData(enabled: Boolean) {
        if (enabled) isARLogging = true
        if (enabled) {
            logButton.text = "LOGGING ON"
            logLocationData()
            isARLogging = true
            // The loop is launched only while the debug panel is hidden, so turning logging on
            // again does not start a second loop. repeatOnLifecycle suspends it below STARTED and
            // restarts it when the activity is started again.
            if (debugARScrollView.visibility != View.VISIBLE) lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { printDebugLoop(this@LiveChatActivity) } }
            debugARScrollView.visibility = View.VISIBLE
        } else {
            // disable logging
            stopARLogging()
        }
    }

    /**
     * Removing loggerRunnable stops the 500 ms rescheduling chain that logLocationData starts.
     */
    private fun stopARLogging() {
        if (isARLogging) {
            timerHandler.removeCallbacks(loggerRunnable)
            logButton.text = "LOG"
        }
        isARLogging = false
    }

    private fun logLocationData() {

        logTimestampText.text = SimpleDateFormat("HH:mm:ss.SSS").format(Date())
        val loggerStr = java.lang.StringBuffer()
        val logDebugText = java.lang.StringBuffer()
        val l = location

        // fill log string
        loggerStr.append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date()))
        // Row fields in order: timestamp, lat, lon, accuracy, orientation, altitude, altitude
        // accuracy (only on API 26+, else null), four rotation values, three compass values,
        // tracking state and reason, then four fields per marker. With two markers that is 16 + 8
        // = 24 fields. Missing values print as null.
        loggerStr.append("," + l?.latitude + "," + l?.longitude + "," + l?.accuracy + "," + orientation + "," + l?.altitude)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            loggerStr.append("," + l?.altitudeAccuracy)
        } else {
            loggerStr.append(",null")
        }
        loggerStr.append("," + rawRotationData?.get(0) + "," + rawRotationData?.get(1) + "," + rawRotationData?.get(2) + "," + rawRotationData?.get(3))
        loggerStr.append("," + compassValues?.get(0) + "," + compassValues?.get(1) + "," + compassValues?.get(2))

        // fill debug text
        logDebugText.append("loc: ${l?.latitude},${l?.longitude}\nlocAcc: ${l?.accuracy},${l?.altitude}\norientation: $orientation\n")

        // add tracking state info
        val trackingState = arRenderer.state.name
        val trackingReason = arRenderer.trackingFailureReason
        loggerStr.append(",$trackingState,$trackingReason")
        logDebugText.append("trackState: $trackingState, $trackingReason")

        for (arMarker in arRenderer.markers) {
            val (arPoint, _) = arMarker
            loggerStr.append(",${arPoint.id},${arPoint.type},${arPoint.latitude},${arPoint.longitude}")
        }

        // Log to file/control
        val out = loggerStr.toString()
        ARLog.appendLog(out)
        // The same row is appended to the AR log and sent as a "live_logs_android" signal to
        // control connections.
        sendSignalsToControlConnections("live_logs_android", out)

        // log to debug textview
        debugARTextView.text = logDebugText.toString()

        // Reschedules itself every ARLOG_MS while logging is on. stopARLogging breaks the chain.
        if (isARLogging) {
            timerHandler.postDelayed(loggerRunnable, ARLOG_MS)
        }
    }

    /**
     * Init AR session, on supported API levels only
     */
    override fun initAR(onComplete: () -> Unit) {
        // AR needs API 24 (N) or higher. Below that, an unsupported dialog is shown instead of
        // starting a session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // start AR session
            onARCoreUnstable(showMap = false)
            initARSession(onComplete)
            markARCoreStarted()
        } else {
            // AR unsupported on this device
            ChatLaunchHelper(eventID, intentOfflineEventUUID)
                .showUnsupportedDialog(this, OnOpenChatState.MESSAGE)
        }
    }

    override fun onConnected(session: com.opentok.android.Session?) {
        super.onConnected(session)
        if (isArInitialized) {
        }

    }

    override fun refreshRadarView() {
        super.refreshRadarView()
    }

    /**
     * Checks whether the renderer reached tracking. If it has not, it escalates to the banner plus
     * the automatic map opening.
     */
    private fun onARCoreTrackingTimerExpiry() {
        // check again if ar is still trying to calibrate/track
        if (arRenderer.isTracking) {
            // tracking is stable now
        } else {
            // tracking still isn't stable
            // show ar layers banner
            onARCoreUnstable(showMap = true)
        }
    }

    /**
     * The banner appears only when focus points exist and the LIVE tab is selected. The map also
     * opens when showMap is true, the map is closed and the user has not already dismissed an
     * automatic open. For example, with showMap true, the LIVE tab selected and the map closed,
     * the first call opens the map and the banner.
     */
    override fun onARCoreUnstable(showMap: Boolean) {
        if (focusPoints.isEmpty()) {
            // no map data so don't update AR indicators.
        } else {
            if (showMap) {
                if (tabSelectedState == TabSelectedState.LIVE) {
                    if (!isMapShown) {
                        if (!hasUserAlreadyIgnoredARIssues) {
                            toggleMapView() // open map by default
                            wasMapOpenedBecauseARIssues = true
                        }
                    }
                }
            }
            if (tabSelectedState == TabSelectedState.LIVE) {
                calibrateARBannerText.visibility = View.VISIBLE
            }
        }
    }

    private fun hideARCoreUnstableUI() {
        calibrateARBannerText.visibility = View.GONE
    }


    override fun toggleMapView() {
        super.toggleMapView()

        // if auto-opened map was closed, don't auto open again until refreshes.
        if (mapState == ChatMapState.OFF && tabSelectedState == TabSelectedState.LIVE) {
            if (wasMapOpenedBecauseARIssues) {
                hasUserAlreadyIgnoredARIssues = true
            }
        }

        // clear flag either way
        wasMapOpenedBecauseARIssues = false
    }

    override fun resetAR() {

        super.resetAR()

        // Restarting the orientation provider and resetting the renderer makes AR markers re-place
        // from fresh orientation data.
        orientationProvider?.let {
            it.stop()
            it.start()
        }
        arRenderer.reset()

        // show the AR indicators without opening the map
        onARCoreUnstable(showMap = false)

        // hide the AR indicators after a delay
        uiHandler.postDelayed(hideARUnstableUIRunnable, hideARUnstableUIMillis)

        // get new maps data
        liveChatPresenter.refreshEventData(lazyLoading = true, updateSilently = true)

        // refresh map markers
        mapMarkerHelper.refreshMarkers(false)

    }

    override fun hideAR() {
        // Hides the banner first, so a pending unstable state does not leave it showing over the
        // hidden AR view.
        hideARCoreUnstableUI() // prevent banner
        onPauseAR()
        sceneView.visibility = View.GONE
    }

    override fun showAR() {
        onResumeAR()
        sceneView.visibility = View.VISIBLE
    }

    override fun onResumeAR() {
        BLog.d("LiveArRenderer", "onResumeAR, isArInit: $isArInitialized")
        arLifecycle.resume()

        if (isArInitialized) {
            // always mark crash flag true
            markARCoreStarted()
        }
    }

    private fun initARSession(onComplete: () -> Unit) {

        try {
            // The second argument requests the install prompt only while installRequested is
            // false. Statuses other than INSTALLED and INSTALL_REQUESTED are not handled here.
            when (ArCoreApk.getInstance().requestInstall(
                this,
                !installRequested,
                ArCoreApk.InstallBehavior.OPTIONAL,
                ArCoreApk.UserMessageType.FEATURE
            )) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    // Sets installRequested from the AR permission state, so later calls ask for
                    // the install prompt again only when permissions are not enabled.
                    installRequested = PermissionsHelper.isArPermissionsEnabled(this)
                }
                ArCoreApk.InstallStatus.INSTALLED -> {

                    // The guard makes the lifecycle start and onComplete run only once, even when
                    // initARSession is called repeatedly.
                    if (!isArInitialized) {

                        arLifecycle.start()
                        sceneView.visibility = View.VISIBLE
                        isArInitialized = true
                        onComplete()

                    }
                }
            }

        } catch (ex: Exception) {
            // Any exception from the install check or the session start is handed to
            // ChatLaunchHelper instead of propagating.
            ChatLaunchHelper(eventID, intentOfflineEventUUID).handleSessionException(this, ex)
        }
    }

    override fun onPauseAR() {
        stopARLogging()
        arLifecycle.pause()
    }

    override fun onDestroyAR() {
        arLifecycle.destroy()
    }

    override fun updateARPoints(points: List<ServerFocusPoint>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        // Points are dropped before AR initialization. They are not queued, so a later call must
        // send them again.
        if (isArInitialized) arRenderer.updateArPoints(points.map { it.toArPoint() })
    }

    private fun ServerFocusPoint.toArPoint(): ArPoint = ArPoint(this.id,
            this.name,
            this.type.toArPointType(),
            this.lat,
            this.lon)

    /**
     * The when is exhaustive over FocusPointType, so adding a type requires a matching ArPointType
     * branch here.
     */
    private fun FocusPointType.toArPointType(): ArPointType = when(this) {
        FocusPointType.FOCUS -> ArPointType.FOCUS
        FocusPointType.EVAC -> ArPointType.EVAC
    }

    companion object {
        const val TAG = "LiveStreamActivity"

        /**
         * Interval in milliseconds between CSV log rows.
         */
        const val ARLOG_MS = 500L
        @JvmStatic
        fun createInstance(context: Context,
                           eventID: String?,
                           offlineEventUUID: String?,
                           openState: OnOpenChatState = OnOpenChatState.MESSAGE,
                           reportOwnerID: Int? = null,
                           sendSosMessage: Boolean = false) = Intent(context, LiveChatActivity::class.java).apply {
            putExtra(EXTRA_EVENT_ID, eventID)
            putExtra(EXTRA_OFFLINE_EVENT_UUID, offlineEventUUID)
            // The report owner extra is added only when given. The open state is stored by its
            // enum name.
            reportOwnerID?.let { putExtra(EXTRA_REPORT_OWNER, it) }
            putExtra(EXTRA_OPEN_STATE, openState.name)
            putExtra("EXTRA_SEND_SOS", sendSosMessage)
        }
    }

    override val context: Context
        get() = this

    /**
     * Null until the scene view has created its ARCore session.
     */
    override val session: Session?
        get() = sceneView.session

    override val assetManager: AssetManager
        get() = assets

    override fun onTrackingStabilized() {
        // These callbacks change views, so they are posted to the UI thread.
        runOnUiThread {
            hideARCoreUnstableUI()
        }
    }

    override fun onTrackingLost() {
        runOnUiThread {
            onARCoreUnstable(true)
        }
    }

    /**
     * Also called by the refresh button to redraw the debug text on demand.
     */
    override fun onTrackingStateChanged() {
        printDebugText()
    }

    override fun isARSupported(): Boolean = true

    override fun showError(message: String) {
    }

    /**
     * Builds the AR debug panel: error text, time in ms since the renderer's last refresh, camera
     * and AR states, orientation against the geospatial heading, then one line per marker.
     */
    fun printDebugText() {
        runOnUiThread {
            var debugMessage = ""
            val markers = arRenderer.markers
            if (markers != null) {
                for (arMarker in markers) {
                    debugMessage += arMarker.arPoint.name
                    debugMessage += "|" + arMarker.mode + "|"
                    when (arMarker.mode) {
                        // Near and fixed modes show the anchor's tracking state. LOC_FAR shows the
                        // far node's x, followed by the bearing, x and z to two decimals.
                        Mode.GEO_FIXED, Mode.LOC_FIXED, Mode.GEO, Mode.LOC_NEAR -> debugMessage += arMarker.nearLocationNode?.anchor?.trackingState
                        Mode.LOC_FAR -> debugMessage += arMarker.farLocationNode?.position?.x.toString() + String.format("%.2f|%.2f|%.2f", arMarker.anchorBearing, arMarker.farLocationNode?.position?.x, arMarker.farLocationNode?.position?.z)
                        else -> {
                        }
                    }
                    debugMessage += "\n"
                }
            }
            var debugObOri = "Orientation: " + String.format("%.2f", orientation) + " stable:" + orientationProvider?.isRotationStable
            debugObOri += " Geo: " + String.format("%.2f", sceneView.session?.earth?.cameraGeospatialPose?.heading)
            // A null orientation counts as 0 when computing the difference from the renderer's
            // last refresh orientation.
            debugObOri += " oDelta: " + (arRenderer.lastRefreshOrientation - (orientation ?: 0f))
            var camStatus = "CAM:" + arRenderer.trackingState
            camStatus += ", AR:" + arRenderer.state?.name
            var debugError = "err: "
            debugError += arRenderer.errorMessage
            debugError += " rDelta: " + (System.currentTimeMillis() - arRenderer.lastRefreshTimestamp)
            debugError += "\n" + camStatus + "\n" + debugObOri + "\n" + debugMessage
            debugARCoreText.text = debugError
        }
    }
}
