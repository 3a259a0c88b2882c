package eu.zallerex.tvplayer

import android.Manifest
import android.app.AppOpsManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's start and shell, driven from MainActivity like a remote. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    @Before
    fun deviceAsTheSystemSetsItUp() {
        // The permissions a user grants in the system's own screens, and a Wi-Fi network.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(OP_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // A crash must fail the test, not end the test JVM through the app's crash restart.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw AssertionError(e) }
    }

    @After
    fun resetState() {
        AppState.splashWasShown = false
    }

    @Test
    fun splashThenHomeWithSetupMessageAndTheDrawerMovesToApps() {
        Stubs().start().use {
            AppDriver(MainActivity::class.java).use { d ->
                d.waitForText(text(R.string.home_setup_message))
                d.press("left")
                d.waitForText(text(R.string.menu_file_manager))
                println(d.screen())
            }
        }
    }

    @Test
    fun noNetworkScreenRetryBringsHomeOnceTheServerAnswers() {
        System.setProperty("zallerex.account_endpoint", "http://127.0.0.1:9/api")
        AppDriver(MainActivity::class.java).use { d ->
            d.waitForText(text(R.string.no_network_retry))
            Stubs().start().use {
                d.press("down")
                println(d.screen())
                d.press("center")
                println(d.screen())
                d.waitForText(text(R.string.home_setup_message))
            }
        }
    }

    private companion object {
        const val OP_MANAGE_EXTERNAL_STORAGE = 92
    }
}
