package com.talvezo.vioozersdk.live.sceneview

import com.talvezo.vioozersdk.live.geospatial.ArPoint
import io.github.sceneview.ar.node.AnchorNode
import io.github.sceneview.node.Node

/**
 * An ArPoint as placed by the renderer: an anchored node for GEO and LOC_FIXED/LOC_NEAR, a node at
 * the display distance for LOC_FAR. anchorBearing is the point's bearing from the device, degrees.
 */
data class ArMarker(val arPoint: ArPoint, var mode: Mode = Mode.NONE) {
    var nearLocationNode: AnchorNode? = null
    var farLocationNode: Node? = null
    var anchorBearing = 0f

    fun clear() {
        nearLocationNode?.anchor?.detach()
        nearLocationNode = null
        farLocationNode = null
    }
}
