package com.app.vioozerapp

import android.app.Application
import androidx.work.Configuration
import com.talvezo.vioozersdk.BalconySdk
import com.talvezo.vioozersdk.location.PermissionCheckWorker

/**
 * Starts the SDK and the periodic permission check. WorkManager is set up on demand from here.
 */
class BalconyApplication : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        BalconySdk.init(this)
        PermissionCheckWorker.enqueuePeriodicWorker(this)
    }
}
