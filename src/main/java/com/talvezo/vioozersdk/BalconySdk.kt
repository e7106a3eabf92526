package com.talvezo.vioozersdk

import android.content.Context
import com.google.gson.Gson
import com.talvezo.vioozersdk.database.BalconyDB
import com.talvezo.vioozersdk.network.BalconyApiService
import com.talvezo.vioozersdk.network.UrlProvider
import com.talvezo.vioozersdk.repository.UserSessionDataSource
import com.talvezo.vioozersdk.util.NotificationHelper
import com.talvezo.vioozersdk.util.PermissionsChecker
import com.talvezo.vioozersdk.util.prefs.BalconyPrefs

/**
 * The SDK's shared objects, each made on first use. init keeps the application context and starts
 * over (as each Robolectric test's new application does).
 */
object BalconySdk {

    private var parts: Parts? = null

    fun init(context: Context) {
        parts = Parts(context.applicationContext)
    }

    private val initializedParts: Parts get() = parts!!

    val context: Context get() = initializedParts.context
    val balconyPrefs: BalconyPrefs get() = initializedParts.balconyPrefs
    val userSessionDataSource: UserSessionDataSource get() = initializedParts.userSessionDataSource
    val apiService: BalconyApiService get() = initializedParts.apiService
    val database: BalconyDB get() = initializedParts.database
    val permissionsChecker: PermissionsChecker get() = initializedParts.permissionsChecker

    private class Parts(val context: Context) {
        val gson by lazy { Gson() }
        val balconyPrefs by lazy { BalconyPrefs(context, gson) }
        val userSessionDataSource by lazy { UserSessionDataSource(context, balconyPrefs, gson) }
        val urlProvider by lazy { UrlProvider(balconyPrefs) }
        val apiService by lazy { BalconyApiService.create(urlProvider.baseUrl, gson) }
        val database by lazy { BalconyDB.create(context) }
        val notificationHelper by lazy { NotificationHelper(context) }
        val permissionsChecker by lazy {
            PermissionsChecker(context, gson, notificationHelper, userSessionDataSource, apiService)
        }
    }
}
