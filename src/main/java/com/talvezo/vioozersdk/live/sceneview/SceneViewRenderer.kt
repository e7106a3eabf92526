/*
 * Turns the camera's tracking into a three-step state for the LiveArView and keeps each ArMarker's
 * node in step with the device's Earth pose. A coroutine tied to the lifecycle calls onFrame.
 * onFrame updates the session, reports state changes, then calls refreshMarkers when the points
 * changed or the last placement is older than REFRESH_MS. updateArPoints and reset only clear
 * nodes and set flags. Placement itself waits for a frame in which the camera tracks.
 */
package com.talvezo.vioozersdk.live.sceneview

import android.location.Location
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.ar.core.Config
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.talvezo.vioozersdk.live.geospatial.ArPoint
import com.talvezo.vioozersdk.live.geospatial.LiveArView
import io.github.sceneview.ar.node.AnchorNode
import io.github.sceneview.math.Position
import io.github.sceneview.node.Node
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Places a marker per ArPoint from the camera's geospatial pose and follows the camera's tracking
 * state, telling the LiveArView when it changes. While the lifecycle is resumed it updates the
 * view's session every FRAME_MS. Draws nothing itself: the markers hold the nodes a scene shows.
 */
class SceneViewRenderer(private val arView: LiveArView, lifecycle: Lifecycle) {

    /**
     * SEARCHING lasts until the camera first tracks. After that a non-tracking frame gives LOST,
     * and only reset returns to SEARCHING.
     */
    enum class State { SEARCHING, TRACKING, LOST }

    /**
     * Holds one marker per point given to updateArPoints, in the same order. Points with the same
     * id stay separate markers.
     */
    val markers = mutableListOf<ArMarker>()
    var state = State.SEARCHING
        private set
    var trackingState: TrackingState? = null
        private set
    var trackingFailureReason: TrackingFailureReason? = null
        private set
    /**
     * Read at each refresh: false forces the LOC modes even when the Earth pose is accurate enough
     * for GEO.
     */
    var geoSpatialEnabled = true
    val isTracking: Boolean
        get() = state == State.TRACKING
    /**
     * Geospatial heading in degrees at the last completed refresh, 0 before any.
     */
    var lastRefreshOrientation = 0f
        private set
    var lastRefreshTimestamp = 0L
        private set
    var errorMessage: String? = null
        private set

    /**
     * Lets the next tracking frame place markers without waiting REFRESH_MS. It is cleared only by
     * a refresh that gets past the Earth check.
     */
    private var pointsChanged = false

    /**
     * repeatOnLifecycle runs the loop only while RESUMED, cancels it on pause and starts it again
     * on resume. With no session, a tick just waits.
     */
    init {
        lifecycle.coroutineScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    arView.session?.let { onFrame(it) }
                    delay(FRAME_MS)
                }
            }
        }
    }

    /**
     * Sets the geospatial mode on config only when the device supports it, and leaves applying the
     * config to the caller. Without that mode ARCore gives no Earth, and refreshMarkers places
     * nothing.
     */
    fun configureSession(session: Session, config: Config) {
        if (session.isGeospatialModeSupported(Config.GeospatialMode.ENABLED)) {
            config.geospatialMode = Config.GeospatialMode.ENABLED
        }
    }

    /**
     * Old anchors are detached before the list is replaced. The new markers start at NONE.
     */
    fun updateArPoints(points: List<ArPoint>) {
        markers.forEach { it.clear() }
        markers.clear()
        points.mapTo(markers) { ArMarker(it) }
        pointsChanged = true
    }

    /** Forgets where the markers were placed and the tracking; the points stay, placed again once tracking. */
    fun reset() {
        markers.forEach { it.clear(); it.mode = Mode.NONE }
        pointsChanged = true
        state = State.SEARCHING
        trackingState = null
        trackingFailureReason = null
        errorMessage = null
        // Zero also makes the REFRESH_MS test pass at once.
        lastRefreshTimestamp = 0L
    }

    private fun onFrame(session: Session) {
        try {
            val camera = session.update().camera
            // Example: SEARCHING with PAUSED stays SEARCHING, TRACKING then PAUSED becomes LOST,
            // and LOST then TRACKING becomes TRACKING.
            val newState = when {
                camera.trackingState == TrackingState.TRACKING -> State.TRACKING
                state == State.SEARCHING -> State.SEARCHING
                else -> State.LOST
            }
            // Also true when only ARCore's state changes, for example from PAUSED to STOPPED while
            // LOST. It is true on the first frame too, where trackingState is still null.
            val changed = newState != state || camera.trackingState != trackingState
            trackingState = camera.trackingState
            trackingFailureReason = camera.trackingFailureReason
            if (newState != state) {
                state = newState
                // onTrackingLost fires only on leaving TRACKING, since SEARCHING never moves
                // straight to LOST.
                if (newState == State.TRACKING) arView.onTrackingStabilized() else arView.onTrackingLost()
            }
            if (changed) arView.onTrackingStateChanged()
            // The first tracking frame refreshes because lastRefreshTimestamp starts at 0. After
            // that it refreshes every 10 s, or sooner when the points changed.
            if (isTracking && (pointsChanged || System.currentTimeMillis() - lastRefreshTimestamp > REFRESH_MS)) {
                refreshMarkers(session, camera.displayOrientedPose)
            }
        } catch (e: Exception) {
            // Any failure in the frame, session.update included, is stored and passed to
            // showError. The loop goes on and tries again on the next tick.
            errorMessage = e.message ?: e.toString()
            arView.showError(errorMessage!!)
        }
    }

    /**
     * Needs the Earth tracking: its camera pose gives the device's location and heading. GEO modes
     * when geospatial is enabled and the pose is accurate to GEO_ACCURACY_M, LOC modes otherwise;
     * the distance picks FIXED, NEAR or FAR.
     */
    private fun refreshMarkers(session: Session, cameraPose: Pose) {
        // With no tracking Earth, pointsChanged and the timestamp stay as they are, so the next
        // tracking frame tries again.
        val earth = session.earth?.takeIf { it.trackingState == TrackingState.TRACKING } ?: return
        val geoPose = earth.cameraGeospatialPose
        // Example: a horizontal accuracy of 15 m gives LOC modes even with geospatial on, while 5
        // m gives GEO.
        val useGeo = geoSpatialEnabled && geoPose.horizontalAccuracy <= GEO_ACCURACY_M
        val result = FloatArray(2)
        for (marker in markers) {
            val point = marker.arPoint
            // result[0] is the distance in metres, and result[1] is the initial bearing from the
            // device to the point in degrees from north.
            Location.distanceBetween(geoPose.latitude, geoPose.longitude, point.latitude, point.longitude, result)
            val distance = result[0]
            // Example: with GEO off, a point 60 m away gives LOC_NEAR and one 150 m away gives
            // LOC_FAR. With GEO on, anything from 20 m out is GEO.
            val mode = when {
                useGeo -> if (distance < FIXED_M) Mode.GEO_FIXED else Mode.GEO
                distance < FIXED_M -> Mode.LOC_FIXED
                distance < NEAR_M -> Mode.LOC_NEAR
                else -> Mode.LOC_FAR
            }
            marker.anchorBearing = result[1]
            val fixed = mode == Mode.GEO_FIXED || mode == Mode.LOC_FIXED
            // A FIXED marker whose mode is unchanged keeps its anchor, and every other marker is
            // placed again. anchorBearing is updated either way.
            if (fixed && mode == marker.mode && marker.nearLocationNode != null) continue
            marker.clear()
            marker.mode = mode
            when (mode) {
                // The Earth anchor sits at the point's coordinates but at the device's own
                // altitude, with the identity rotation.
                Mode.GEO_FIXED, Mode.GEO -> marker.nearLocationNode = AnchorNode(
                    earth.createAnchor(point.latitude, point.longitude, geoPose.altitude, 0f, 0f, 0f, 1f)
                )
                Mode.LOC_FIXED, Mode.LOC_NEAR -> {
                    // The angle is taken from where the camera faces. Example: bearing 90 with
                    // heading 60 puts the anchor 30° to the right, at its real distance.
                    val p = positionAt(cameraPose, result[1] - geoPose.heading.toFloat(), distance)
                    marker.nearLocationNode = AnchorNode(session.createAnchor(Pose.makeTranslation(p.x, p.y, p.z)))
                }
                else -> marker.farLocationNode =
                    Node().apply { position = positionAt(cameraPose, result[1] - geoPose.heading.toFloat(), FAR_M) }
            }
        }
        // Recording the heading and time here starts the next REFRESH_MS period.
        lastRefreshOrientation = geoPose.heading.toFloat()
        lastRefreshTimestamp = System.currentTimeMillis()
        pointsChanged = false
    }

    /**
     * The point `distance` metres from the camera at eye height, `angle` degrees clockwise from
     * where the camera faces.
     */
    private fun positionAt(cameraPose: Pose, angle: Float, distance: Float): Position {
        // The camera looks along −Z, so forward is −zAxis flattened onto the ground plane and
        // scaled to unit length.
        val z = cameraPose.zAxis
        val length = hypot(z[0], z[2])
        val fx = -z[0] / length
        val fz = -z[2] / length
        // Example: forward (0, −1) in x,z with an angle of 90° gives (1, 0), to the camera's
        // right.
        val a = Math.toRadians(angle.toDouble()).toFloat()
        return Position(
            cameraPose.tx() + distance * (fx * cos(a) - fz * sin(a)),
            cameraPose.ty(),
            cameraPose.tz() + distance * (fx * sin(a) + fz * cos(a))
        )
    }

    companion object {
        const val FRAME_MS = 33L
        const val REFRESH_MS = 10_000L
        /**
         * The largest horizontal accuracy, in metres, that still allows the GEO modes.
         */
        const val GEO_ACCURACY_M = 10.0
        /**
         * A marker closer than this keeps its anchor across refreshes.
         */
        const val FIXED_M = 20f
        const val NEAR_M = 100f
        /**
         * LOC_FAR markers are drawn at this distance, nearer than NEAR_M, whatever their real
         * distance.
         */
        const val FAR_M = 50f
    }
}
