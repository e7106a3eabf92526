/*
 * Covers UserSessionDataSource. The server config and login survive a new instance. Logout clears
 * the config and the legacy login but keeps the user status and the forced-logout flag. Missing
 * parts of the login surface from the Rx getters as BalconyException with NO_LOGIN. UI config
 * overrides depend on the application's package name. Puts that return a Completable are blocked
 * on before anything is read back.
 */
package com.talvezo.vioozersdk.repository

import android.content.Context
import android.content.ContextWrapper
import com.google.gson.Gson
import com.talvezo.vioozersdk.network.models.ConnectionConfig
import com.talvezo.vioozersdk.network.models.OrganizationInfo
import com.talvezo.vioozersdk.network.models.ReportOwner
import com.talvezo.vioozersdk.network.models.ServerConfig
import com.talvezo.vioozersdk.network.models.UIConfig
import com.talvezo.vioozersdk.network.models.UserSession
import com.talvezo.vioozersdk.network.models.UserStatus
import com.talvezo.vioozersdk.util.models.BalconyException
import com.talvezo.vioozersdk.util.models.ExceptionCode
import com.talvezo.vioozersdk.util.prefs.BalconyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Suppress("DEPRECATION") // config token and legacy session are the login the store still checks
@RunWith(RobolectricTestRunner::class)
class UserSessionDataSourceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    /**
     * Only the data source's own context varies. Its BalconyPrefs always use the test application,
     * so the package-name test changes what the source sees without moving where values are
     * stored.
     */
    private fun source(context: Context = ctx) = UserSessionDataSource(context, BalconyPrefs(ctx, gson), gson)

    @Test
    fun storesConfigAndLoginUntilLogout() {
        // The config carries a media path, one report owner, and an org name with a logo; each is
        // checked again after the restart.
        val config = gson.fromJson("""{"connection_config":{"s3_media_path":"http://media/"},
            "report_owners":[{"id":4,"name":"Police"}],"ui_config":{"orgName":"Org","logo":"l.png"}}""",
            ServerConfig::class.java)
        val store = source()
        store.setData(config).blockingAwait()
        assertEquals("http://media/", store.getMediaUrl())
        assertTrue(store.isConfigLoaded())
        store.putUserId("u1").blockingAwait()
        store.putConfigToken("c1").blockingAwait()
        store.putRefreshToken("r1")
        store.putUserStatus(UserStatus("active"))
        // forceUserLogout is called before the restart. The assertions after it show the user
        // still counts as logged in with a readable session; it only sets the flag read at the end
        // of the test.
        store.forceUserLogout()

        val restarted = source()
        assertEquals("http://media/", restarted.getMediaUrl())
        assertEquals(listOf(ReportOwner(4, "Police")), restarted.getReportOwners())
        // The middle OrganizationInfo field is null because the JSON gives only the name and the
        // logo.
        assertEquals(OrganizationInfo("Org", null, "l.png"), restarted.getOrgInfo())
        assertTrue(restarted.isUserLoggedIn())
        assertEquals(UserSession("u1", "c1"), restarted.getUserSession().blockingGet())

        // After logout the media URL is null and the config is no longer loaded. The user status
        // and the forced-logout flag survive.
        restarted.logout().blockingAwait()
        assertNull(restarted.getMediaUrl())
        assertFalse(restarted.isConfigLoaded() || restarted.isUserLoggedInLegacy())
        assertEquals(UserStatus("active"), restarted.getUserStatus())
        assertTrue(restarted.getUserForcedLogout())
    }

    @Test
    fun missingLoginGivesNoLoginErrors() {
        val store = source()
        // The predicate accepts only the NO_LOGIN code, so any other BalconyException would fail
        // these assertions.
        val noLogin = { e: Throwable -> e is BalconyException && e.code == ExceptionCode.NO_LOGIN }
        store.getUserId().test().assertError(noLogin)
        store.getConfigToken().test().assertError(noLogin)
        store.putUserId("u1").blockingAwait()
        // With a user id but no config token, the session still errors: both parts are required.
        store.getUserSession().test().assertError(noLogin)
        store.putConfigToken("c1").blockingAwait()
        // The legacy check is satisfied by the user id and the config token alone.
        assertTrue(store.isUserLoggedInLegacy())
        assertFalse(store.isUserLoggedIn()) // no refresh token yet
    }

    @Test
    fun configWithoutOrgNameIsNotLoaded() {
        val store = source()
        // A config whose default UIConfig has no org name is stored, yet it counts as not loaded
        // and yields no org info.
        store.setData(ServerConfig(ConnectionConfig("m"), emptyList(), UIConfig())).blockingAwait()
        assertNull(store.getOrgInfo())
        assertFalse(store.isConfigLoaded())
    }

    @Test
    fun uiConfigOverridesFollowThePackageName() {
        // The outer wrapper is the context handed to the source and returns app as its application
        // context. That inner context reports the package under test; null keeps the test
        // application's own package.
        fun read(pkg: String?): UIConfig {
            val app = if (pkg == null) ctx else object : ContextWrapper(ctx) { override fun getPackageName() = pkg }
            val store = source(object : ContextWrapper(ctx) { override fun getApplicationContext() = app })
            // Every call stores the same input (badge off, permission alert on), so the expected
            // results differ only through the package.
            store.setUiConfig(UIConfig(showPrivacyShieldBadge = false, showPermissionAlert = true)).blockingAwait()
            return store.getUIConfig()
        }
        // Robolectric runs as com.app.balcony.magnus: only the badge is forced.
        assertEquals(UIConfig(showPermissionAlert = true), read(null))
        // The expected value is a plain UIConfig(), so for this package neither stored field keeps
        // a non-default value.
        assertEquals(UIConfig(), read("com.app.vioozerapp.balcony"))
        // Each expected object lists only the fields that differ from the defaults. These two
        // packages each add their own UI flag beside the kept alert, and one also makes the alert
        // non-dismissible.
        assertEquals(UIConfig(showPermissionAlert = true, showPassportUI = true, permissionAlertDismissible = false),
            read("com.app.balcony.passportcard"))
        assertEquals(UIConfig(showPermissionAlert = true, showMcdUI = true), read("com.app.balcony.mcdaware"))
    }
}
