/*
 * Installs two launcher apps and one settings app in Robolectric's package manager before each
 * test. It then checks that the apps grid and the device-settings screen list them and launch
 * them. leaveAndReturn replays the lifecycle of leaving for the started app and coming back. The
 * tests then check that the same screen and the same focused entry are restored.
 */
package eu.zallerex.tvplayer

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Two launcher apps and one settings app, installed in the package manager for the run. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class InstalledAppsTest {
    /**
     * Runs around each test for the app's network calls.
     */
    @get:Rule
    val stubs = Stubs()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var driver: AppDriver

    @Before
    fun installPackages() {
        // A plain LAUNCHER app and a LEANBACK_LAUNCHER app: the grid lists both, sorted by name.
        AppDriver.install("org.example.radio", "Radio", AppDriver.filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER))
        AppDriver.install("org.example.kino", "Kino", AppDriver.filter(Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER))
        // A settings activity, listed under device settings but not in the apps grid.
        AppDriver.install("org.example.setup", "Geräte-Setup", AppDriver.filter(Settings.ACTION_SETTINGS, Intent.CATEGORY_DEFAULT))
        IptvTestSupport.reset() // no account: Home shows its setup message
        AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
        driver = AppDriver(MainActivity::class.java)
    }

    @After
    fun close() {
        driver.close()
        AppState.splashWasShown = false
    }

    // The user leaves for the launched app and comes back to this app.
    private fun leaveAndReturn() {
        // userLeaving comes first, as when the user switches away. The focus change and idle let
        // the app restore its focus before anything is asserted.
        driver.controller.userLeaving()
        driver.controller.pause().stop().restart().resume()
        driver.controller.windowFocusChanged(true)
        driver.idle()
    }

    @Test
    fun theAppsGridListsTheLauncherAppsByNameAndLaunchesOne() {
        val d = driver
        d.openFromDrawer(app.getString(R.string.menu_apps))
        val screen = d.waitForText("Radio")
        // Only the cards' content descriptions start with "Symbol von", so other texts on the
        // screen are left out.
        val cards = screen.texts.filter { it.startsWith("Symbol von") }
        assertEquals(screen.toString(), listOf("Symbol von Kino Kino", "Symbol von Radio Radio"), cards)
        // Kino, first by name, holds the focus when the grid opens.
        d.waitFor { it.focused == "Symbol von Kino Kino" }
        d.press("center")
        val launch = shadowOf(app).nextStartedActivity
        println("started: $launch")
        // The launch intent may name a component or only a package, so either one is accepted.
        assertEquals("org.example.kino", launch.component?.packageName ?: launch.`package`)
        assertTrue(launch.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        leaveAndReturn()
        assertEquals(Screen.APPS, AppState.currentScreen.value)
        assertEquals("Symbol von Kino Kino", d.screen().focused)
    }

    @Test
    fun deviceSettingsListsTheSettingsAppAndOpensIt() {
        val d = driver
        d.openFromDrawer(app.getString(R.string.menu_settings))
        val deviceSettings = app.getString(R.string.settings_device_settings)
        // Up to twenty Down presses, each made only while the device-settings entry is not
        // focused.
        repeat(20) { if (d.screen().focused?.contains(deviceSettings) != true) d.press("down") }
        d.press("center")
        d.waitForText("Geräte-Setup")
        while (d.screen().focused?.contains("Geräte-Setup") != true) d.press("down")
        d.press("center")
        val open = shadowOf(app).nextStartedActivity
        println("started: $open")
        // AppDriver.install names the activity after the package with ".Main".
        assertEquals(ComponentName("org.example.setup", "org.example.setup.Main"), open.component)
        assertEquals(Settings.ACTION_SETTINGS, open.action)
        leaveAndReturn()
        // After the return, the app is still on device settings with the launched entry focused.
        assertEquals(Screen.DEVICE_SETTINGS, AppState.currentScreen.value)
        assertTrue(d.screen().toString(), d.screen().focused!!.contains("Geräte-Setup"))
    }
}
