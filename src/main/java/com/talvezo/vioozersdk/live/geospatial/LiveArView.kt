package com.talvezo.vioozersdk.live.geospatial

import android.content.Context
import android.content.res.AssetManager
import com.google.ar.core.Session

/**
 * The screen an AR renderer works for: it gives the ARCore session and hears about tracking.
 */
interface LiveArView {
    val context: Context
    val session: Session?
    val assetManager: AssetManager

    fun onTrackingStabilized()
    fun onTrackingLost()
    fun onTrackingStateChanged()
    fun isARSupported(): Boolean
    fun showError(message: String)
}
