/*
 * Drives ChatLaunchHelper against a Robolectric activity and the SDK's unsecured prefs. The stored
 * always-legacy choice and the ARCore-started flag decide the availability: LEGACY, ARCORE or
 * ERROR. Dialog buttons then start the AR or legacy chat, store or clear those prefs, and run the
 * completion callback. Dialogs and toasts are posted to the main thread, so the helpers idle the
 * main looper before reading a dialog and after clicking one.
 */
package com.talvezo.vioozersdk.ar

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.belnenor.vioozersdk.R
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnsupportedConfigurationException
import com.talvezo.vioozersdk.live.FakeDevice
import com.talvezo.vioozersdk.live.LegacyLiveChatActivity
import com.talvezo.vioozersdk.live.LiveChatActivity
import com.talvezo.vioozersdk.live.OnOpenChatState
import com.talvezo.vioozersdk.util.prefs.BalconyUnsecuredPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatLaunchHelperTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val prefs = BalconyUnsecuredPrefs.getInstance(activity)
    /**
     * Event id, offline event id and report owner. The test reads them back as the extras
     * ExtraEventID, EXTRA_OFFLINE_EVENT_UUID and EXTRA_REPORT_OWNER.
     */
    private val helper = ChatLaunchHelper("e1", "off-1", 7)
    /**
     * Counts calls of the completion callback that launch passes, to check that a flow completes
     * exactly once or not yet.
     */
    private var completed = 0

    private fun dialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun click(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric hands out each started intent only once, so every call returns the next one not
     * yet checked.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    private fun launch() = helper.checkAvailabilityNotifyThenLaunchLiveStream(activity) { completed++ }

    @Test
    fun alwaysLegacyLaunchesTheLegacyChatWithTheExtras() {
        prefs.putARCoreStartedFlag(true)
        helper.setAlwaysUseLegacy(activity, true)
        // The stored legacy choice wins over a set ARCore-started flag. On its own, that flag
        // gives ERROR in arStartedFlagOffersRetryOrLegacy.
        assertEquals(LiveStreamAvailability.LEGACY, helper.checkAvailability(activity))

        val intent = helper.checkAvailabilityGetLaunchIntent(activity, OnOpenChatState.LIVE, true)
        assertEquals(LegacyLiveChatActivity::class.java.name, intent.component!!.className)
        assertEquals("e1", intent.getStringExtra("ExtraEventID"))
        assertEquals("off-1", intent.getStringExtra("EXTRA_OFFLINE_EVENT_UUID"))
        assertEquals(7, intent.getIntExtra("EXTRA_REPORT_OWNER", 0))
        assertEquals("LIVE", intent.getStringExtra("EXTRA_OPEN_STATE"))
        assertTrue(intent.getBooleanExtra("EXTRA_SEND_SOS", false))

        launch()
        assertEquals(LegacyLiveChatActivity::class.java.name, started().component!!.className)
        assertEquals(1, completed)

        // getIntent here returns the AR chat intent, and a helper made with only an event id adds
        // no report owner extra.
        val ar = ChatLaunchHelper("e1").getIntent(activity, OnOpenChatState.MESSAGE, false)
        assertEquals(LiveChatActivity::class.java.name, ar.component!!.className)
        assertFalse(ar.hasExtra("EXTRA_REPORT_OWNER"))
    }

    @Test
    fun withoutAStoredChoiceArCoreOfTheHostDecides() {
        helper.setAlwaysUseLegacy(activity, false)
        prefs.putARCoreStartedFlag(false)
        // this host has no Play install service for ARCore to ask
        shadowOf(activity.application).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE")
        // With ARCore unreachable, the check gives LEGACY. After FakeDevice.installArCore the same
        // helper gives ARCORE, so the result is not kept between calls.
        assertEquals(LiveStreamAvailability.LEGACY, helper.checkAvailability(activity))
        FakeDevice.installArCore(activity)
        assertEquals(LiveStreamAvailability.ARCORE, helper.checkAvailability(activity))
    }

    @Test
    fun arStartedFlagOffersRetryOrLegacy() {
        helper.setAlwaysUseLegacy(activity, false)
        prefs.putARCoreStartedFlag(true)
        // ERROR comes from the started flag alone, yet the launch intent still names the AR chat.
        // Only launch asks the user first.
        assertEquals(LiveStreamAvailability.ERROR, helper.checkAvailability(activity))
        assertEquals(LiveChatActivity::class.java.name,
            helper.checkAvailabilityGetLaunchIntent(activity).component!!.className)

        launch()
        assertEquals(activity.getString(R.string.ar_bad_session_body), message())
        // No completion until a button is pressed.
        assertEquals(0, completed)
        click(BUTTON_POSITIVE)
        // Retry clears the flag before starting the AR chat.
        assertFalse(prefs.getARCoreStartedFlag())
        assertEquals(LiveChatActivity::class.java.name, started().component!!.className)

        // Set again because retry cleared it.
        prefs.putARCoreStartedFlag(true)
        launch()
        click(BUTTON_NEGATIVE)
        // Choosing legacy stores that choice. Each button completes the flow once, hence the count
        // of 2.
        assertTrue(prefs.getAlwaysUseLegacyLiveStream())
        assertEquals(LegacyLiveChatActivity::class.java.name, started().component!!.className)
        assertEquals(2, completed)
    }

    @Test
    fun unsupportedDialogRetriesArOrKeepsToLegacy() {
        helper.setAlwaysUseLegacy(activity, false)
        helper.showUnsupportedDialog(activity, OnOpenChatState.LIVE)
        // The negative button retries AR with the requested open state and does not store a legacy
        // choice.
        click(BUTTON_NEGATIVE)
        val ar = started()
        assertEquals(LiveChatActivity::class.java.name, ar.component!!.className)
        assertEquals("LIVE", ar.getStringExtra("EXTRA_OPEN_STATE"))
        assertFalse(prefs.getAlwaysUseLegacyLiveStream())

        // The first call passed no callback, so the count of 1 comes from this call's positive
        // button alone.
        helper.showUnsupportedDialog(activity, OnOpenChatState.LIVE) { completed++ }
        click(BUTTON_POSITIVE)
        assertEquals(LegacyLiveChatActivity::class.java.name, started().component!!.className)
        assertTrue(prefs.getAlwaysUseLegacyLiveStream())
        assertEquals(1, completed)
    }

    @Test
    fun sessionExceptionsShowTheirMessageThenCloseOrSwitchToLegacy() {
        // mapOf keeps insertion order, so each message is read right after its exception. The last
        // dialog shown is the general error for IllegalStateException.
        mapOf(
            UnsupportedConfigurationException() to R.string.ar_unsupported_body,
            UnavailableArcoreNotInstalledException() to R.string.ar_error_install,
            UnavailableApkTooOldException() to R.string.ar_error_update,
            UnavailableSdkTooOldException() to R.string.ar_error_app_update,
            UnavailableDeviceNotCompatibleException() to R.string.ar_unsupported_body,
            IllegalStateException() to R.string.ar_error_general
        ).forEach { (exception, text) ->
            helper.handleSessionException(activity, exception)
            assertEquals(activity.getString(text), message())
        }
        // Positive on the general error dialog switches to the legacy chat, keeps the report owner
        // extra, and finishes the current activity.
        click(BUTTON_POSITIVE)
        val legacy = started()
        assertEquals(LegacyLiveChatActivity::class.java.name, legacy.component!!.className)
        assertEquals(7, legacy.getIntExtra("EXTRA_REPORT_OWNER", 0))
        assertTrue(activity.isFinishing)

        val other = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        helper.handleSessionException(other, IllegalStateException())
        // Neutral only closes the activity; nothing is started.
        click(BUTTON_NEUTRAL)
        assertTrue(other.isFinishing)
        assertNull(shadowOf(other).nextStartedActivity)
    }

    @Test
    fun displayErrorToastsTheMessageWithTheProblem() {
        // The toast joins the text and the exception message with a colon. With no exception, the
        // text stands alone.
        ChatLaunchHelper.displayError(activity, "Camera failed", Exception("timeout"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Camera failed: timeout", ShadowToast.getTextOfLatestToast())
        ChatLaunchHelper.displayError(activity, "Camera failed", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Camera failed", ShadowToast.getTextOfLatestToast())
    }
}
