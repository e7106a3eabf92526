package com.talvezo.vioozersdk.live.sceneview

/**
 * How a marker is placed: GEO* on an Earth anchor, LOC_FIXED and LOC_NEAR on a local anchor at the
 * point's distance and bearing, LOC_FAR on a node at a fixed display distance. *_FIXED anchors are
 * kept across refreshes, the others are placed again. NONE: not placed yet.
 */
enum class Mode {
    NONE,
    GEO_FIXED,
    GEO,
    LOC_FIXED,
    LOC_NEAR,
    LOC_FAR
}
