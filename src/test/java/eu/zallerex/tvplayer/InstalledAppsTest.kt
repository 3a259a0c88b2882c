package eu.zallerex.tvplayer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class InstalledAppsHostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { InstalledAppsScreen(focusReturnRequest = 1, onOpenDrawer = {}, onBack = {}) }
    }
}

class DeviceSettingsHostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DeviceSettingsScreen(onBack = {}) }
    }
}

/** Two launcher apps and one settings app, installed in the package manager for the run. */
@RunWith(RobolectricTestRunner::class)
class InstalledAppsTest {
    private val app = RuntimeEnvironment.getApplication()
    private var driver: AppDriver? = null

    @Before
    fun installPackages() {
        install("org.example.radio", "Radio", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        install("org.example.kino", "Kino", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
        install("org.example.setup", "Geräte-Setup", IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @After
    fun close() {
        driver?.close()
    }

    // Launcher activities declare no CATEGORY_DEFAULT, as on a real device.
    private fun install(packageName: String, label: String, filter: IntentFilter) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val component = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(component).apply { nonLocalizedLabel = label; exported = true }
        pm.addIntentFilterForActivity(component, filter)
    }

    @Test
    fun theAppsGridListsTheLauncherAppsByNameAndLaunchesOne() {
        val d = AppDriver(InstalledAppsHostActivity::class.java).also { driver = it }
        val screen = d.waitForText("Radio")
        val cards = screen.texts.filter { it.startsWith("Symbol von") }
        assertEquals(screen.toString(), listOf("Symbol von Kino Kino", "Symbol von Radio Radio"), cards)
        d.waitFor { it.focused == "Symbol von Kino Kino" }
        d.press("center")
        val launch = shadowOf(app).nextStartedActivity
        println("started: $launch")
        assertEquals("org.example.kino", launch.component?.packageName ?: launch.`package`)
        assertTrue(launch.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
    }

    @Test
    fun deviceSettingsListsTheSettingsAppAndOpensIt() {
        val d = AppDriver(DeviceSettingsHostActivity::class.java).also { driver = it }
        d.waitForText("Geräte-Setup")
        while (d.screen().focused?.contains("Geräte-Setup") != true) d.press("down")
        d.press("center")
        val open = shadowOf(app).nextStartedActivity
        println("started: $open")
        assertEquals(ComponentName("org.example.setup", "org.example.setup.Main"), open.component)
        assertEquals(Settings.ACTION_SETTINGS, open.action)
    }
}
