package eu.zallerex.tvplayer

import android.Manifest
import android.app.AppOpsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The app's start and shell, driven from MainActivity like a remote. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    @Before
    fun deviceAsTheSystemSetsItUp() {
        // The permissions a user grants in the system's own screens.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(OP_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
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
                assertEquals("Startseite Startseite", d.waitForText(text(R.string.menu_file_manager)).focused)
                d.press("down")
                d.press("left")
                d.press("center")
                d.waitForText(text(R.string.apps_empty))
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
                d.press("center")
                d.waitForText(text(R.string.home_setup_message))
            }
        }
    }

    private companion object {
        const val OP_MANAGE_EXTERNAL_STORAGE = 92
    }
}
