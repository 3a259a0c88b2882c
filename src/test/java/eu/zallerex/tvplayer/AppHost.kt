package eu.zallerex.tvplayer

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * The start command (README "Start"): runs MainActivity under Robolectric as a TV runs it, against the
 * stand-ins, and walks through the user's steps, printing after each what the screen shows.
 *
 *     mvn -o -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="wait 3000; right; center; text hallo; back"
 *
 * Steps (separated by `;` or new lines, `-Dsteps.file=FILE`): a key (up, down, left, right, center, enter,
 * back, menu, home, chup, chdown or any KEYCODE_ name without the prefix) with an optional count
 * (`down 3`); `text WORDS`; `wait MS`; `idle`; `stubs stop` / `stubs start`.
 * Options: `-Dstubs=off` (no stand-ins), `-Dpermissions=ask` (grant only when the app asks, as the system
 * would when the user allows), `-Dpng.dir=DIR` (default target/apphost).
 * Not matched by surefire's default includes, so `mvn test` does not run it.
 */
@RunWith(AppHost.Runner::class)
class AppHost {
    /** Native graphics (real pictures) where Robolectric ships them: Linux/Windows/macOS on x86_64. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        companion object {
            init {
                if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
        }
    }

    private var stubs: Stubs? = null
    private var handledRequest: ShadowActivity.PermissionsRequest? = null
    private val pngDir = File(System.getProperty("png.dir", "target/apphost"))

    @Test
    fun start() {
        if (System.getProperty("stubs") != "off") stubs = Stubs().start().also { println("stubs: ${it.base}") }
        try {
            if (System.getProperty("permissions") != "ask") AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
            AppDriver(MainActivity::class.java, settle = false).use { driver ->
                show(driver, 0, "start")
                steps().forEachIndexed { i, step ->
                    run(driver, step)
                    system(driver)
                    show(driver, i + 1, step)
                }
            }
        } finally {
            stubs?.close()
        }
    }

    private fun steps(): List<String> {
        val text = System.getProperty("steps.file")?.let { File(it).readText() } ?: System.getProperty("steps", "")
        return text.split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
    }

    private fun run(driver: AppDriver, step: String) {
        val word = step.substringBefore(' ').lowercase()
        val arg = step.substringAfter(' ', "").trim()
        when {
            word == "text" -> driver.type(arg)
            word == "wait" -> driver.waitMs(arg.toLong())
            word == "idle" -> driver.idle()
            step == "stubs stop" -> stubs?.close()
            step == "stubs start" -> stubs = Stubs(stubs?.port ?: 0).start()
            else -> repeat(arg.toIntOrNull() ?: 1) { driver.press(word) }
        }
    }

    /** What the system does for the app: answers permission requests and opens (and leaves) its own screens. */
    private fun system(driver: AppDriver) {
        val request = shadowOf(driver.activity).lastRequestedPermission
        if (request != null && request !== handledRequest) {
            handledRequest = request
            println("[system] permission request ${request.requestedPermissions.joinToString()}: allowed")
            AppDriver.grant(*request.requestedPermissions)
            val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            driver.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
            driver.idle()
        }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        println("[system] opens ${intent.action ?: intent.component?.className} ${intent.dataString.orEmpty()}")
        when (intent.action) {
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION ->
                AppDriver.grant(Manifest.permission.MANAGE_EXTERNAL_STORAGE).also { println("[system] all-files access: allowed") }
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES ->
                shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
                    .also { println("[system] install unknown apps: allowed") }
        }
        // The user comes back from the other screen.
        driver.controller.pause().stop().restart().resume()
        driver.controller.windowFocusChanged(true)
        driver.idle()
    }

    private fun show(driver: AppDriver, index: Int, step: String) {
        println("== $index: $step")
        println(driver.screen())
        val png = File(pngDir, "step-%02d.png".format(index))
        if (driver.png(png)) println("picture: ${png.path}")
    }
}
