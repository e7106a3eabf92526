package com.talvezo.vioozersdk.live

import android.content.ContentResolver
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.belnenor.vioozersdk.R
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.talvezo.vioozersdk.BalconySdk
import com.talvezo.vioozersdk.activities.base.BaseBalconyActivity
import com.talvezo.vioozersdk.ar.ChatLaunchHelper
import com.talvezo.vioozersdk.camera.CameraActivity
import com.talvezo.vioozersdk.network.models.ReportOwner
import com.talvezo.vioozersdk.network.models.ServerFocusPoint
import com.talvezo.vioozersdk.network.models.SimpleLocationObject
import com.talvezo.vioozersdk.util.FileHelper
import com.talvezo.vioozersdk.util.PermissionsHelper
import com.talvezo.vioozersdk.util.log.BLog
import com.talvezo.vioozersdk.util.media.ImageUtils
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

/**
 * The live chat of an event without its live view: reads the launch extras, joins the event's live
 * video session and publishes there, keeps the location, orientation and focus points, the LIVE and
 * CHAT tabs, the map pane and the radar. Subclasses give the layout, the publisher and the AR hooks,
 * which are called at the points of the screen's life their names give.
 */
abstract class BaseLiveChatActivity : BaseBalconyActivity(), Session.SessionListener,
    Session.SignalListener, Session.ConnectionListener, PublisherKit.PublisherListener {

    var eventID: String? = null
    var intentOfflineEventUUID: String? = null
    var reportOwner: ReportOwner? = null
    var userID: String? = null

    var liveSession: Session? = null
    var publisher: Publisher? = null

    /** The other connections of the live session, by id. */
    private val connections = LinkedHashMap<String, Connection>()

    val timerHandler = Handler(Looper.getMainLooper())
    val uiHandler = Handler(Looper.getMainLooper())
    private val disposables = CompositeDisposable()

    val liveChatPresenter = LiveChatPresenter(this)

    var location: SimpleLocationObject? = null
    var orientationProvider: OrientationProvider? = null
    val orientation: Float? get() = orientationProvider?.orientation
    val rawRotationData: FloatArray? get() = orientationProvider?.rawRotationData
    val compassValues: FloatArray? get() = orientationProvider?.compassValues

    var focusPoints: List<ServerFocusPoint> = emptyList()
    var tabSelectedState = TabSelectedState.CHAT
    var mapState = ChatMapState.OFF
    val isMapShown: Boolean get() = mapState == ChatMapState.ON
    var isArInitialized = false

    lateinit var mapView: ViewGroup
    lateinit var mapMarkerHelper: MapMarkerHelper
    lateinit var radarView: TextView
    lateinit var logButton: Button
    lateinit var debugARScrollView: ScrollView
    lateinit var debugARTextView: TextView
    lateinit var debugARCoreText: TextView
    lateinit var logTimestampText: TextView
    lateinit var calibrateARBannerText: TextView

    abstract fun getLayout(): Int

    /** Builds the publisher (and its capturer) that onConnected publishes. */
    abstract fun configVideoPublisher()

    abstract fun initAR(onComplete: () -> Unit)
    abstract fun showAR()
    abstract fun hideAR()
    abstract fun onResumeAR()
    abstract fun onPauseAR()
    abstract fun onDestroyAR()
    abstract fun onARCoreUnstable(showMap: Boolean)
    abstract fun updateARPoints(points: List<ServerFocusPoint>)
    abstract fun requestLiveImage()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventID = intent.getStringExtra(EXTRA_EVENT_ID)
        intentOfflineEventUUID = intent.getStringExtra(EXTRA_OFFLINE_EVENT_UUID)
        if (intent.hasExtra(EXTRA_REPORT_OWNER)) {
            val ownerID = intent.getIntExtra(EXTRA_REPORT_OWNER, 0)
            reportOwner = BalconySdk.userSessionDataSource.getReportOwners()?.find { it.id == ownerID }
        }
        userID = BalconySdk.userSessionDataSource.getUserIdOptional()
        orientationProvider = OrientationProvider.create(this) { refreshRadarView() }

        setContentView(getLayout())
        bindViews()

        val openState = OnOpenChatState.valueOf(intent.getStringExtra(EXTRA_OPEN_STATE) ?: OnOpenChatState.MESSAGE.name)
        if (openState != OnOpenChatState.MESSAGE) selectTab(TabSelectedState.LIVE)

        liveChatPresenter.refreshEventData(lazyLoading = false, updateSilently = false)
        connectLiveSession()
    }

    open fun bindViews() {
        mapView = findViewById(R.id.map_view)
        mapMarkerHelper = MapMarkerHelper(mapView) { focusPoints }
        radarView = findViewById(R.id.radar_view)
        logButton = findViewById(R.id.log_button)
        debugARScrollView = findViewById(R.id.debugARScrollView)
        debugARTextView = findViewById(R.id.debugARTextView)
        debugARCoreText = findViewById(R.id.debugARCoreText)
        logTimestampText = findViewById(R.id.log_timestamp)
        calibrateARBannerText = findViewById(R.id.calibrateARBannerText)
        calibrateARBannerText.setOnClickListener { resetAR() }
        findViewById<View>(R.id.toolbarLiveButton).setOnClickListener { selectTab(TabSelectedState.LIVE) }
        findViewById<View>(R.id.toolbarChatButton).setOnClickListener { selectTab(TabSelectedState.CHAT) }
        findViewById<View>(R.id.toolbarMapButton).setOnClickListener { toggleMapView() }
        // On the LIVE tab the camera belongs to the live view, so the picture is taken from it.
        findViewById<View>(R.id.chatCaptureButton).setOnClickListener {
            if (tabSelectedState == TabSelectedState.LIVE) requestLiveImage() else startCameraCapture()
        }
    }

    override fun onResume() {
        super.onResume()
        location = lastKnownLocation()
        orientationProvider?.start()
        if (tabSelectedState == TabSelectedState.LIVE) onResumeAR()
        refreshRadarView()
    }

    override fun onPause() {
        super.onPause()
        orientationProvider?.stop()
        if (tabSelectedState == TabSelectedState.LIVE) onPauseAR()
    }

    override fun onDestroy() {
        liveSession?.disconnect()
        onDestroyAR()
        timerHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
        disposables.dispose()
        super.onDestroy()
    }

    /** LIVE starts AR the first time and shows it afterwards; leaving LIVE hides it. */
    fun selectTab(tab: TabSelectedState) {
        if (tab == tabSelectedState) return
        tabSelectedState = tab
        findViewById<View>(R.id.toolbarLiveButton).isSelected = tab == TabSelectedState.LIVE
        findViewById<View>(R.id.toolbarChatButton).isSelected = tab == TabSelectedState.CHAT
        if (tab == TabSelectedState.CHAT) {
            hideAR()
        } else if (isArInitialized) {
            showAR()
        } else {
            // points that arrived before AR was ready were dropped: hand them over now; a screen
            // already resumed resumes AR too, as onResume does not run again
            initAR {
                updateARPoints(focusPoints)
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onResumeAR()
            }
        }
    }

    /** Opens or closes the map pane; mapState holds the new state afterwards. */
    open fun toggleMapView() {
        mapState = if (isMapShown) ChatMapState.OFF else ChatMapState.ON
        mapView.visibility = if (isMapShown) View.VISIBLE else View.GONE
        findViewById<View>(R.id.toolbarMapButton).isSelected = isMapShown
    }

    /** Lists each focus point's distance and its bearing relative to the device heading. */
    open fun refreshRadarView() {
        val here = location
        radarView.text = if (here == null) "" else focusPoints.joinToString("\n") { point ->
            val result = FloatArray(2)
            Location.distanceBetween(here.latitude, here.longitude, point.lat, point.lon, result)
            val bearing = ((result[1] - (orientation ?: 0f)) % 360f + 360f) % 360f
            "${point.name}: ${result[0].roundToInt()} m, ${bearing.roundToInt()}°"
        }
    }

    /** Subclasses reset their AR; the user is told it is being reset. */
    open fun resetAR() {
        Toast.makeText(this, R.string.loading_reset_ar, Toast.LENGTH_SHORT).show()
    }

    /** The event's focus points, from the presenter: to AR, the map markers and the radar. */
    fun onFocusPointsLoaded(points: List<ServerFocusPoint>) {
        focusPoints = points
        updateARPoints(points)
        mapMarkerHelper.refreshMarkers(true)
        refreshRadarView()
    }

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    open fun handleApiError(throwable: Throwable) {
        ChatLaunchHelper.displayError(this, getString(R.string.livestream_error), throwable)
    }

    // region Live session

    /** Joins the event's live session with the credentials the API gives. An offline event has none. */
    private fun connectLiveSession() {
        val eventID = eventID ?: return
        addDisposable(BalconySdk.userSessionDataSource.getUserId()
            .flatMap { BalconySdk.apiService.getLiveSession(eventID, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ live ->
                liveSession = Session.Builder(this, live.apiKey, live.sessionId).build().apply {
                    setSessionListener(this@BaseLiveChatActivity)
                    setSignalListener(this@BaseLiveChatActivity)
                    setConnectionListener(this@BaseLiveChatActivity)
                    connect(live.token)
                }
            }, ::handleApiError))
    }

    override fun onConnected(session: Session?) {
        configVideoPublisher()
        publisher?.let { session?.publish(it) }
    }

    override fun onError(session: Session?, error: OpentokError?) {
        handleApiError(Exception(error?.message))
    }

    override fun onSignalReceived(session: Session?, type: String?, data: String?, connection: Connection?) {
        BLog.d(TAG, "signal $type from ${connection?.connectionId}")
    }

    override fun onConnectionCreated(session: Session?, connection: Connection?) {
        connection?.let { connections[it.connectionId] = it }
    }

    override fun onConnectionDestroyed(session: Session?, connection: Connection?) {
        connection?.let { connections.remove(it.connectionId) }
    }

    /** Sends a signal to each connection of the session whose data marks it as control; data that
     *  is empty or not JSON marks none. */
    fun sendSignalsToControlConnections(type: String, data: String) {
        connections.values.filter { runCatching { JSONObject(it.data).optString("role") }.getOrNull() == "control" }
            .forEach { liveSession?.sendSignal(type, data, it) }
    }

    override fun onStreamCreated(publisher: PublisherKit?, stream: Stream?) {
        BLog.d(TAG, "publishing stream ${stream?.streamId}")
    }

    override fun onStreamDestroyed(publisher: PublisherKit?, stream: Stream?) {
        BLog.d(TAG, "stopped publishing stream ${stream?.streamId}")
    }

    override fun onError(publisher: PublisherKit?, error: OpentokError?) {
        handleApiError(Exception(error?.message))
    }

    // endregion

    // region Capture

    fun startCameraCapture() {
        startActivityForResult(CameraActivity.createInstance(this), REQUEST_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK || data?.data == null) return
        addDisposable(Completable.fromAction { handleCapture(data) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, ::handleApiError))
    }

    /** Hands the captured image (with a thumbnail) or video (with its duration) to the presenter. */
    private fun handleCapture(data: Intent) {
        val uri = data.data!!
        val fromGallery = data.getBooleanExtra(CameraActivity.EXTRA_FROM_GALLERY, false)
        if (data.getBooleanExtra(CameraActivity.EXTRA_IS_VIDEO, false)) {
            val file = fileOf(uri) { FileHelper.createVideoFile(this) }
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(file.path)
            val frame = retriever.frameAtTime
            retriever.release()
            val thumb = frame?.let { ImageUtils.createThumbnailFile(this, it) }
            liveChatPresenter.handleVideo(file, thumb, data.getIntExtra(CameraActivity.EXTRA_DURATION, 0), fromGallery)
        } else {
            val file = fileOf(uri) { FileHelper.createImageFile(this) }
            val thumb = BitmapFactory.decodeFile(file.path)?.let { ImageUtils.createThumbnailFile(this, it) }
                ?: throw IOException("invalid image")
            liveChatPresenter.handleImage(file, thumb, fromGallery)
        }
    }

    /** The file behind a file:// URI, or a new file holding a copy of another URI's data. */
    private fun fileOf(uri: Uri, newFile: () -> File): File =
        if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!)
        else newFile().also { file ->
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        }

    // endregion

    /** The newest last known location of the enabled providers; null without the permission. */
    private fun lastKnownLocation(): SimpleLocationObject? {
        if (!PermissionsHelper.isForegroundLocationPermissionEnabled(this)) return null
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        val last = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        return last?.let {
            SimpleLocationObject(
                latitude = it.latitude,
                longitude = it.longitude,
                altitude = if (it.hasAltitude()) it.altitude else null,
                accuracy = if (it.hasAccuracy()) it.accuracy else null,
                altitudeAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && it.hasVerticalAccuracy()) it.verticalAccuracyMeters else null,
                measuredAt = it.time,
                speed = if (it.hasSpeed()) it.speed else null,
                source = it.provider
            )
        }
    }

    companion object {
        const val TAG = "BaseLiveChatActivity"
        const val EXTRA_EVENT_ID = "ExtraEventID"
        const val EXTRA_OFFLINE_EVENT_UUID = "EXTRA_OFFLINE_EVENT_UUID"
        const val EXTRA_REPORT_OWNER = "EXTRA_REPORT_OWNER"
        const val EXTRA_OPEN_STATE = "EXTRA_OPEN_STATE"
        const val REQUEST_CAPTURE = 7001
    }
}
