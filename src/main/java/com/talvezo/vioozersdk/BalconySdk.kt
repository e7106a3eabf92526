package com.talvezo.vioozersdk

import android.content.Context
import com.google.gson.Gson
import com.talvezo.vioozersdk.database.BalconyDB
import com.talvezo.vioozersdk.network.BalconyApiService
import com.talvezo.vioozersdk.network.UrlProvider
import com.talvezo.vioozersdk.repository.LocationSessionDataSource
import com.talvezo.vioozersdk.repository.UserSessionDataSource
import com.talvezo.vioozersdk.util.NotificationHelper
import com.talvezo.vioozersdk.util.PermissionsChecker
import com.talvezo.vioozersdk.util.prefs.BalconyPrefs
import com.talvezo.vioozersdk.util.prefs.BalconyUnsecuredPrefs

/**
 * The SDK's shared objects, each made on first use. init keeps the application context; called
 * again with the same application it does nothing, with a new one (as each Robolectric test has)
 * it starts over.
 */
object BalconySdk {

    private var parts: Parts? = null

    fun init(context: Context) {
        val app = context.applicationContext
        if (parts?.context !== app) parts = Parts(app)
    }

    private val p: Parts get() = parts!!

    val context: Context get() = p.context
    val gson: Gson get() = p.gson
    val balconyPrefs: BalconyPrefs get() = p.balconyPrefs
    val userSessionDataSource: UserSessionDataSource get() = p.userSessionDataSource
    val locationSessionDataSource: LocationSessionDataSource get() = p.locationSessionDataSource
    val unsecuredPrefs: BalconyUnsecuredPrefs get() = p.unsecuredPrefs
    val urlProvider: UrlProvider get() = p.urlProvider
    val apiService: BalconyApiService get() = p.apiService
    val database: BalconyDB get() = p.database
    val notificationHelper: NotificationHelper get() = p.notificationHelper
    val permissionsChecker: PermissionsChecker get() = p.permissionsChecker

    private class Parts(val context: Context) {
        val gson by lazy { Gson() }
        val balconyPrefs by lazy { BalconyPrefs(context, gson) }
        val userSessionDataSource by lazy { UserSessionDataSource(context, balconyPrefs, gson) }
        val locationSessionDataSource by lazy { LocationSessionDataSource(context, gson) }
        val unsecuredPrefs by lazy { BalconyUnsecuredPrefs.getInstance(context) }
        val urlProvider by lazy { UrlProvider(balconyPrefs) }
        val apiService by lazy { BalconyApiService.create(urlProvider.baseUrl, gson) }
        val database by lazy { BalconyDB.create(context) }
        val notificationHelper by lazy { NotificationHelper(context) }
        val permissionsChecker by lazy {
            PermissionsChecker(context, gson, notificationHelper, userSessionDataSource, apiService)
        }
    }
}
