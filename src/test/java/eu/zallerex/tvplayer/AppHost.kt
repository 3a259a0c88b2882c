package eu.zallerex.tvplayer

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.Settings
import java.io.File
import java.nio.ByteBuffer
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
 * (`down 3`); `text WORDS`; `otp EMAIL` (types the code last mailed to EMAIL); `wait MS`; `idle`;
 * `stubs stop` / `stubs start`.
 * Options: `-Dstubs=off` (no stand-ins), `-Dstubs.port=N`, `-Dpermissions=ask` (grant only when the app asks,
 * as the system would when the user allows), `-Dstorage.dir=DIR` (copied onto the device's shared storage),
 * `-Dapps=Kino:tv,Radio,Setup:settings,Start:home` (apps installed: LEANBACK_LAUNCHER, LAUNCHER (default),
 * a settings activity, a second HOME app), `-Dapp.version=N` (the installed versionCode), `-Dpng.dir=DIR`
 * (default target/apphost).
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
        // The native runtime sets up its JniConstants at their first use, with the JNIEnv that the last caller left in a
        // shared field: two image decodes that start together on Coil's threads set them up with the other thread's
        // JNIEnv, and the JVM aborts ("JniConstants: Class not found: java/nio/FloatBuffer"). A first use here does it once.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        if (System.getProperty("stubs") != "off") stubs = Stubs(Integer.getInteger("stubs.port", 0)).start().also { println("stubs: ${it.base}") }
        try {
            if (System.getProperty("permissions") != "ask") AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
            else AppDriver.allFilesAccess(AppOpsManager.MODE_DEFAULT)
            System.getProperty("storage.dir")?.let { File(it).copyRecursively(AppDriver.sharedStorage()) }
            installApps()
            Integer.getInteger("app.version")?.let { v ->
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = v.toLong()
            }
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
            word == "otp" -> driver.type(stubs?.lastOtp(arg) ?: error("no code was mailed to $arg"))
            word == "wait" -> driver.waitMs(arg.toLong())
            word == "idle" -> driver.idle()
            step == "stubs stop" -> stubs?.close()
            step == "stubs start" -> stubs = (stubs ?: Stubs()).start()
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
        val started = shadowOf(driver.activity).nextStartedActivityForResult ?: return
        val intent = started.intent
        val target = intent.component ?: intent.resolveActivity(RuntimeEnvironment.getApplication().packageManager)
        println("[system] opens ${intent.action ?: "-"} ${target?.flattenToShortString() ?: intent.`package`.orEmpty()} ${intent.dataString.orEmpty()} ${intent.type.orEmpty()}".trimEnd())
        when (intent.action) {
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION ->
                AppDriver.grant(Manifest.permission.MANAGE_EXTERNAL_STORAGE).also { println("[system] all-files access: allowed") }
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES ->
                shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
                    .also { println("[system] install unknown apps: allowed") }
        }
        // The user comes back from the other screen; one opened for a result answers it (as Back does: canceled), but
        // the permission dialog's answer went above, as onRequestPermissionsResult.
        driver.controller.pause().stop().restart()
        if (started.requestCode >= 0 && intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) {
            shadowOf(driver.activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        }
        driver.controller.resume()
        driver.controller.windowFocusChanged(true)
        driver.idle()
    }

    /** `-Dapps=LABEL[:tv|settings|home],...`, and the system's settings app with the screens the app opens. */
    private fun installApps() {
        val settings = listOf(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .map { AppDriver.filter(it, Intent.CATEGORY_DEFAULT).apply { addDataScheme("package") } }
        AppDriver.install("com.android.settings", "Einstellungen", *settings.toTypedArray(), AppDriver.filter(Settings.ACTION_HOME_SETTINGS, Intent.CATEGORY_DEFAULT))
        System.getProperty("apps")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { app ->
            val label = app.substringBefore(':')
            val filter = when (app.substringAfter(':', "")) {
                "tv" -> AppDriver.filter(Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER)
                "settings" -> AppDriver.filter(Settings.ACTION_SETTINGS, Intent.CATEGORY_DEFAULT)
                "home" -> AppDriver.filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT)
                else -> AppDriver.filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
            }
            val pkg = "org.example." + label.lowercase().filter { it.isLetterOrDigit() }
            AppDriver.install(pkg, label, filter)
            // A second HOME app is the device's default launcher, chosen before this app came.
            if (filter.hasCategory(Intent.CATEGORY_HOME)) {
                RuntimeEnvironment.getApplication().packageManager.addPreferredActivity(filter, 0, null, ComponentName(pkg, "$pkg.Main"))
            }
        }
    }

    private fun show(driver: AppDriver, index: Int, step: String) {
        println("== $index: $step")
        println(driver.screen())
        val png = File(pngDir, "step-%02d.png".format(index))
        if (driver.png(png)) println("picture: ${png.path}")
    }
}
