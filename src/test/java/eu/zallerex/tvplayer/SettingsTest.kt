/*
 * Starts MainActivity under Robolectric, opens Settings from the drawer and drives it with remote
 * keys. Each test then checks the data store, AppState or the Stubs server's request log. Before
 * each test the data store is emptied, the user disconnected, the theme set to dark and the device
 * permissions granted, so a test starts logged out unless it calls loggedIn. After each test the
 * splash flag is cleared. Most tests run inside inSettings, which closes the driver when its block
 * ends.
 */
package eu.zallerex.tvplayer

import android.Manifest
import android.app.AppOpsManager
import androidx.datastore.preferences.core.edit
import eu.zallerex.tvplayer.ui.theme.AppThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The settings screen and the app update, driven from MainActivity like a remote. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val stubs = Stubs()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Resolves a string resource with its format arguments, so labels are matched in the app's
     * language instead of as fixed text.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * The data store's current preferences, read afresh on each call.
     */
    private fun stored() = runBlocking { app.appDataStore.data.first() }

    @Before
    fun deviceAsTheSystemSetsItUp() {
        IptvTestSupport.reset()
        // AppState lives in memory across tests, so the login and the theme are reset here as well
        // as in the store.
        AppState.disconnectUser()
        AppState.setThemeMode(AppThemeMode.DARK)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(92, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun resetState() {
        AppState.splashWasShown = false
    }

    /** The stand-in's own device of the active account, stored as a login stores it. */
    private fun loggedIn() = runBlocking {
        // Only the mail and the device token are filled; the six fields between them are blank.
        AccountStorage.saveLogin(app, "active@example.com", "", "", "", "", "", "", "dev-active-0001")
    }

    /** Starts the app and opens Settings through the drawer's settings button. */
    private fun inSettings(block: (AppDriver) -> Unit) = AppDriver(MainActivity::class.java).use { d ->
        d.waitForText(text(R.string.menu_settings))
        // Left opens the drawer, and six downs move focus down it; focus then walks right until it
        // reaches the settings button.
        d.press("left")
        repeat(6) { d.press("down") }
        d.focus(text(R.string.menu_settings), "right")
        d.press("center")
        d.waitForText(text(R.string.settings_app_settings))
        block(d)
    }

    /** Moves focus with [key] until the focused element shows [label]. */
    private fun AppDriver.focus(label: String, key: String = "down") {
        // At most 14 presses; after that, the failure message shows the screen.
        repeat(14) {
            if (screen().focused?.contains(label) == true) return
            press(key)
        }
        throw AssertionError("no focus on $label:\n${screen()}")
    }

    @Test
    fun loginWithTheMailedCodeAfterAWrongOne() = inSettings { d ->
        d.focus(text(R.string.settings_theme_light), "right")
        d.focus(text(R.string.upload_iptv_playlist), "right")
        d.focus(text(R.string.email), "up")
        d.type("active@example.com")
        d.press("down")
        d.press("center")
        d.waitForText(text(R.string.one_time_password))
        // A wrong code goes first, and center dismisses its error before the real code is typed.
        d.type("000000")
        d.press("down")
        d.press("center")
        d.waitForText(text(R.string.error_wrong_otp))
        d.press("center")
        d.idle()
        // The code the Stubs server last sent for this address.
        d.type(stubs.lastOtp("active@example.com")!!)
        d.press("down")
        d.press("center")
        d.waitForText(text(R.string.disconnect_account))
        assertEquals("active@example.com", stored()[AppPreferenceKeys.MAIL])
        assertTrue(stored()[AppPreferenceKeys.API_TOKEN]!!.isNotBlank())
        // The account's guide downloads without a restart.
        d.waitFor(60_000) { stubs.log.any { it.contains("GET /files/epg.xml.gz") } }
    }

    @Test
    fun disconnectDeletesTheDeviceOnTheServer() {
        loggedIn()
        inSettings { d ->
            d.focus(text(R.string.settings_theme_light), "right")
            d.focus(text(R.string.upload_iptv_playlist), "right")
            d.focus(text(R.string.disconnect_account), "up")
            d.press("center")
            d.waitForText(text(R.string.disconnect_warning))
            d.press("right")
            d.press("center")
            d.waitForText(text(R.string.user_not_connected))
        }
        // The server logs the removal with a shortened device id.
        assertTrue(stubs.log.any { it.contains("device dev-acti... removed") })
        assertNull(stored()[AppPreferenceKeys.API_TOKEN])
    }

    @Test
    fun resetLogsTheDeviceOutAndClearsTheApp() {
        loggedIn()
        inSettings { d ->
            d.focus(text(R.string.settings_reset_app))
            d.press("center")
            d.waitForText(text(R.string.settings_reset_app_warning))
            d.press("right")
            d.press("center")
            d.waitForText(text(R.string.user_not_connected))
        }
        assertTrue(stubs.log.any { it.contains("device dev-acti... removed") })
        assertNull(stored()[AppPreferenceKeys.MAIL])
    }

    @Test
    fun lightThemeSurvivesARestart() {
        inSettings { d ->
            d.focus(text(R.string.settings_theme_light), "right")
            d.press("center")
            d.waitFor { AppState.themeMode.value == AppThemeMode.LIGHT }
        }
        // A new process starts dark until the stored theme is read.
        AppState.setThemeMode(AppThemeMode.DARK)
        // Reset as in resetState, so the second start runs like the first.
        AppState.splashWasShown = false
        AppDriver(MainActivity::class.java).use { d ->
            d.waitFor { AppState.themeMode.value == AppThemeMode.LIGHT }
        }
    }

    @Test
    fun theLeftColumnShowsTheDevicesFreeMemoryAndStorage() = inSettings { d ->
        val figures = d.waitFor { s -> s.texts.count { "frei von" in it } == 2 }.texts.filter { "frei von" in it }
        assertTrue(figures.toString(), figures.none { it.startsWith("0 B") })
    }

    @Test
    fun epgIntervalIsSaved() = inSettings { d ->
        d.focus(text(R.string.settings_epg_update_interval_days, 3))
        d.focus(text(R.string.settings_epg_update_interval_days, 7), "right")
        d.press("center")
        d.idle()
        assertEquals(7, stored()[AppPreferenceKeys.EPG_UPDATE_INTERVAL_DAYS])
    }

    @Test
    fun updateCheckFromSettingsWithTheInstalledVersionSaysUpToDate() = inSettings { d ->
        d.focus(text(R.string.settings_check_update))
        d.press("center")
        // The message names version 9, the version the update check reports.
        d.waitForText(text(R.string.app_update_up_to_date_message, 9))
    }

    @Test
    fun newerVersionAtStartShowsTheMandatoryDialogAndTheDownloadFailsVerification() {
        // The installed app is one version behind the one the stand-in offers.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 8
        AppDriver(MainActivity::class.java).use { d ->
            d.waitForText(text(R.string.app_update_available_message, 9))
            d.press("center")
            // The offered download is a text file, so verification rejects it and a retry button
            // shows.
            d.waitForText(text(R.string.app_update_error_invalid_apk))
            assertTrue(d.screen().has(text(R.string.app_update_retry)))
        }
        assertTrue(stubs.log.any { it.contains("GET /files/update/not-an-apk.txt") })
    }

    @Test
    fun eachSubPageOpensAndBackReturnsToSettings() {
        loggedIn()
        inSettings { d ->
            d.focus(text(R.string.settings_device_settings))
            // Device settings opens a page with its own button, and back must return to Settings.
            d.openAndReturn("Systemeinstellungen öffnen", "back")
            d.focus(text(R.string.settings_theme_dark), "up")
            // Each pair is a sub-page button and a text that only that page shows. Both buttons
            // are reached as in the login test: right to the playlist button, then up.
            for ((page, shown) in listOf(R.string.upload_iptv_playlist to text(R.string.iptv_list_settings_url_hint), R.string.user_settings to "⬅")) {
                d.focus(text(R.string.settings_theme_light), "right")
                d.focus(text(R.string.upload_iptv_playlist), "right")
                d.focus(text(page), "up")
                d.openAndReturn(shown, "back")
            }
        }
    }

    /** Opens the focused sub-page, then leaves it with [key] once its focus has settled. */
    private fun AppDriver.openAndReturn(shown: String, key: String) {
        press("center")
        // Waits until Settings' own heading is gone and the page's text shows, so the key never
        // goes to Settings itself.
        waitFor { !it.has(text(R.string.settings_app_settings)) && it.has(shown) }
        idle()
        press(key)
        waitForText(text(R.string.settings_app_settings))
        idle()
    }
}
