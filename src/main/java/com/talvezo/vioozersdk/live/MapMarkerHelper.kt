package com.talvezo.vioozersdk.live

import android.view.ViewGroup
import android.widget.TextView
import com.belnenor.vioozersdk.R
import com.talvezo.vioozersdk.network.models.FocusPointType
import com.talvezo.vioozersdk.network.models.ServerFocusPoint

/**
 * One marker per focus point in the live chat's map pane. Google Maps needs Google Play services,
 * which this host lacks, so the pane is a plain view container and each marker a labelled view
 * (name and position, its icon telling focus from evacuation points).
 */
class MapMarkerHelper(
    private val mapView: ViewGroup,
    private val focusPoints: () -> List<ServerFocusPoint>
) {

    /** Marker views by focus point id. */
    val markers = LinkedHashMap<String, TextView>()

    /**
     * Adds and updates a marker per focus point. clearFirst drops all markers first, so they are
     * rebuilt in the points' order.
     */
    fun refreshMarkers(clearFirst: Boolean) {
        if (clearFirst) {
            markers.values.forEach(mapView::removeView)
            markers.clear()
        }
        for (point in focusPoints()) {
            val marker = markers.getOrPut(point.id) { TextView(mapView.context).also(mapView::addView) }
            marker.text = "${point.name} (${point.lat}, ${point.lon})"
            val icon = if (point.type == FocusPointType.EVAC) R.drawable.live_map_evac_marker else R.drawable.live_map_focus_marker
            marker.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        }
    }
}
