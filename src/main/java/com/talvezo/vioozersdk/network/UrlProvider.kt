package com.talvezo.vioozersdk.network

import com.app.vioozerapp.BuildConfig
import com.talvezo.vioozersdk.util.prefs.BalconyPrefs

/**
 * Where the API lives. baseUrl is read from the setting on each call, so a changed setting applies
 * to clients created after it.
 */
class UrlProvider(private val balconyPrefs: BalconyPrefs) {

    val baseUrl: String
        get() = balconyPrefs.baseUrl

    /**
     * True when the build talks to the development (legacy) endpoints.
     */
    val legacyEndpoints: Boolean
        get() = BuildConfig.DEV_ENDPOINTS
}
