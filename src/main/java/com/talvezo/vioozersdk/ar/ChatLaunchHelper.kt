/*
 * Decides whether a chat session opens in the AR chat screen or the legacy chat screen, then
 * builds or starts that screen. checkAvailability is the single decision point: a stored
 * always-legacy preference wins first, then a stored ARCore-started flag yields ERROR, and
 * otherwise ARCore's own availability check maps to ARCORE or LEGACY.
 * checkAvailabilityNotifyThenLaunchLiveStream acts on that result either directly or through a
 * dialog, while checkAvailabilityGetLaunchIntent only returns an intent. Dialog buttons that
 * choose legacy persist the always-legacy preference, so later checks skip ARCore. Every intent
 * carries the constructor's eventID, offlineEventUUID and reportOwnerID.
 */
package com.talvezo.vioozersdk.ar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.ar.core.ArCoreApk
import com.google.ar.core.ArCoreApk.Availability.*
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnsupportedConfigurationException
import com.belnenor.vioozersdk.R
import com.talvezo.vioozersdk.live.LegacyLiveChatActivity
import com.talvezo.vioozersdk.live.LiveChatActivity
import com.talvezo.vioozersdk.live.OnOpenChatState
import com.talvezo.vioozersdk.util.log.BLog
import com.talvezo.vioozersdk.util.prefs.BalconyUnsecuredPrefs

import kotlin.jvm.JvmStatic

class ChatLaunchHelper @JvmOverloads constructor(
    val eventID: String?,
    val offlineEventUUID: String? = null,
    val reportOwnerID: Int? = null
) {

    private val TAG = "LiveStreamHelper"

    //region Chat

    fun checkAvailabilityNotifyThenLaunchLiveStream(
        activity: Activity,
        openState: OnOpenChatState = OnOpenChatState.MESSAGE,
        onComplete: () -> Unit
    ) {
        // ARCORE and LEGACY start their activity at once and then call onComplete. ERROR and
        // LEGACY_UNKNOWN wait for a dialog button instead, and onComplete runs only after a button
        // has started an activity. So onComplete is never called if the activity is finishing or
        // the dialog is dismissed without a button.
        val availability = checkAvailability(activity)
        when (availability) {
            LiveStreamAvailability.ARCORE -> {
                startLiveStreamActivity(activity, openState)
                onComplete()
            }

            LiveStreamAvailability.ERROR -> handleBadARCoreSession(activity, openState, onComplete)

            LiveStreamAvailability.LEGACY -> {
                startLegacyLiveStreamActivity(activity, openState)
                onComplete()
            }

            LiveStreamAvailability.LEGACY_UNKNOWN ->
                showUnsupportedDialog(activity, openState, onComplete)

        }
    }

    /**
     * Picks the AR or the legacy chat launch intent; sendSosMessage is passed on to the launched activity.
     */
    @JvmOverloads
    fun checkAvailabilityGetLaunchIntent(
        context: Context,
        openState: OnOpenChatState = OnOpenChatState.MESSAGE,
        sendSosMessage: Boolean = false
    ): Intent {
        // Unlike the launch method, ERROR here still yields the AR intent with no dialog. Every
        // other result, including LEGACY_UNKNOWN, yields the legacy intent.
        val availability = checkAvailability(context)
        return when (availability) {
            LiveStreamAvailability.ARCORE,
            LiveStreamAvailability.ERROR -> getIntent(context,openState, sendSosMessage)
            else -> getLegacyIntent(context , openState, sendSosMessage)
        }
    }

    fun checkAvailability(context: Context): LiveStreamAvailability {
        // The order of checks matters. The always-legacy preference comes first, so once a dialog
        // has chosen legacy, ARCore is not queried again until setAlwaysUseLegacy(false) is
        // called. The ARCore-started flag comes second and returns ERROR without asking ARCore.
        val availability = if (getAlwaysUseLegacy(context)) {
            LiveStreamAvailability.LEGACY
        } else if (BalconyUnsecuredPrefs.getInstance(context).getARCoreStartedFlag()) {
            LiveStreamAvailability.ERROR
        } else {
            val arCoreApkAvailability = ArCoreApk.getInstance().checkAvailability(context)
            BLog.d(TAG, "ARCore availability: $arCoreApkAvailability")
            when (arCoreApkAvailability) {
                // UNKNOWN_CHECKING and UNKNOWN_TIMED_OUT are not retried. They fall to LEGACY for
                // this call only, since nothing is stored.
                UNKNOWN_ERROR,
                UNKNOWN_CHECKING,
                UNKNOWN_TIMED_OUT,
                UNSUPPORTED_DEVICE_NOT_CAPABLE -> LiveStreamAvailability.LEGACY
                // SUPPORTED_NOT_INSTALLED and SUPPORTED_APK_TOO_OLD still count as ARCORE, so the
                // AR activity is chosen even when ARCore is missing or outdated on the device.
                SUPPORTED_NOT_INSTALLED,
                SUPPORTED_INSTALLED,
                SUPPORTED_APK_TOO_OLD -> LiveStreamAvailability.ARCORE
            }

        }
        BLog.d(TAG, "check LiveStream Availability: $availability")
        return availability
    }

    private fun startLiveStreamActivity(
        activity: Activity,
        openState: OnOpenChatState,
        sendSosMessage: Boolean = false
    ) {
        activity.startActivity(getIntent(activity, openState, sendSosMessage))
    }

    /**
     * Both intent builders pass the same constructor values; only the target activity differs.
     * eventID and offlineEventUUID may be null.
     */
    fun getIntent(context: Context, openState: OnOpenChatState, sendSosMessage: Boolean): Intent {
        return LiveChatActivity.createInstance(
            context,
            eventID,
            offlineEventUUID,
            openState,
            reportOwnerID,
            sendSosMessage
        )
    }

    private fun startLegacyLiveStreamActivity(
        activity: Activity,
        openState: OnOpenChatState,
        sendSosMessage: Boolean = false
    ) {
        activity.startActivity(getLegacyIntent(activity, openState,sendSosMessage))
    }

    fun getLegacyIntent(context: Context, openState: OnOpenChatState, sendSosMessage: Boolean): Intent {
        return LegacyLiveChatActivity.createInstance(
            context,
            eventID,
            offlineEventUUID,
            openState,
            reportOwnerID,
            sendSosMessage
        )
    }

    fun setAlwaysUseLegacy(context: Context, alwaysLegacy: Boolean) {
        BalconyUnsecuredPrefs.getInstance(context).putAlwaysUseLegacyLiveStream(alwaysLegacy)
    }

    private fun getAlwaysUseLegacy(context: Context): Boolean {
        return BalconyUnsecuredPrefs.getInstance(context).getAlwaysUseLegacyLiveStream()
    }

    fun showUnsupportedDialog(
        activity: Activity,
        openState: OnOpenChatState,
        onComplete: (() -> Unit)? = null
    ) {
        // If the activity is finishing, no dialog is shown, nothing is launched and onComplete is
        // not called.
        if (!activity.isFinishing) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.ar_unsupported_title)
                .setNegativeButton(R.string.talvezo_retry) { _, _ ->
                    startLiveStreamActivity(activity, openState)
                    if (onComplete != null) onComplete()
                }
                .setPositiveButton(R.string.ar_error_legacy) { _, _ ->
                    setAlwaysUseLegacy(activity, true)
                    // The setAlwaysUseLegacy call just before this makes the legacy choice stick
                    // for later checkAvailability calls.
                    startLegacyLiveStreamActivity(activity, openState)
                    if (onComplete != null) onComplete()
                }
                .show()
        }
    }


    /**
     * Shows an error dialog for a failed AR session, offering to close or to switch to the legacy chat.
     */
    fun handleSessionException(activity: Activity, sessionException: java.lang.Exception) {
        // Example: an UnavailableApkTooOldException shows ar_error_update. Any exception not
        // listed, such as a plain RuntimeException, shows ar_error_general.
        val errorResourceId: Int = when (sessionException) {
            is UnsupportedConfigurationException -> R.string.ar_unsupported_body
            is UnavailableArcoreNotInstalledException -> R.string.ar_error_install
            is UnavailableApkTooOldException -> R.string.ar_error_update
            is UnavailableSdkTooOldException -> R.string.ar_error_app_update
            is UnavailableDeviceNotCompatibleException -> R.string.ar_unsupported_body
            else -> {
                R.string.ar_error_general
            }
        }
        if (!activity.isFinishing) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.ar_error_title)
                .setMessage(errorResourceId)
                .setNeutralButton(R.string.talvezo_ok) { _, _ ->
                    activity.finish()
                }
                .setPositiveButton(R.string.ar_error_legacy) { _, _ ->
                    activity.startActivity(
                        LegacyLiveChatActivity.createInstance(
                            activity,
                            eventID,
                            offlineEventUUID,
                            OnOpenChatState.MESSAGE,
                            reportOwnerID
                        )
                    )
                    // This legacy launch always opens in MESSAGE state. Unlike the other dialogs,
                    // it does not store the always-legacy preference, so the next check may pick
                    // AR again. Both buttons finish the current activity.
                    activity.finish()
                }
                .show()
        }
    }

    fun handleBadARCoreSession(
        activity: Activity,
        openState: OnOpenChatState,
        onComplete: () -> Unit
    ) {
        if (!activity.isFinishing) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.ar_error_title)
                .setMessage(R.string.ar_bad_session_body)
                .setPositiveButton(R.string.ar_bad_session_retry) { _, _ ->
                    BalconyUnsecuredPrefs.getInstance(activity).putARCoreStartedFlag(false)
                    // Clearing the ARCore-started flag first lets the next checkAvailability
                    // consult ARCore instead of returning ERROR again.
                    startLiveStreamActivity(activity, openState)
                    onComplete()
                }
                .setNegativeButton(R.string.ar_error_legacy) { _, _ ->
                    setAlwaysUseLegacy(activity, true)
                    startLegacyLiveStreamActivity(activity, openState)
                    onComplete()
                }
                .show()
        }
    }
    //endregion

    companion object {
        @JvmStatic
        fun displayError(context: Context, errorMsg: String, problem: Throwable?) {
            // Example: errorMsg "Upload failed" with an exception whose message is "timeout" gives
            // the toast "Upload failed: timeout". A null problem, or a null message, leaves
            // errorMsg unchanged, though any exception is still logged with its stack trace.
            var toastMsg = errorMsg
            // The log tag comes from the caller's context class rather than from TAG.
            val tag = context.javaClass.simpleName
            if (problem != null && problem.message != null) {
                Log.e(tag, errorMsg, problem)
                toastMsg += ": " + problem.message
            } else if (problem != null) {
                Log.e(tag, errorMsg, problem)
            } else {
                Log.e(tag, errorMsg)
            }

            // Show the toast on the main thread
            Handler(Looper.getMainLooper()).post {
                val toast = Toast.makeText(context, toastMsg, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }
}
