/*
 * Drives the file manager with remote keys over a folder that is written into shared storage
 * before each test. The tests check the listing and going back, an empty root, videos queued in
 * folder order, and the APK path through the unknown-sources settings screen. They also check
 * images handed to a viewer and a text file that no app handles. @Before writes the files, resets
 * the account, grants permissions, starts MainActivity and opens the file manager through
 * openFromDrawer, and @After closes the driver. Activities the app starts are read from
 * Robolectric's shadow application, and messages from ShadowToast.
 */
package eu.zallerex.tvplayer

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** From Home, opens the drawer and chooses the bottom action [label] (its content description). */
internal fun AppDriver.openFromDrawer(label: String) {
    // Only works while Home shows its setup message, that is with no account stored.
    waitForText(activity.getString(R.string.home_setup_message))
    press("left")
    // Left opens the drawer, and Down moves to its row of bottom actions.
    press("down")
    // The focus is checked before each key, so an action that is already focused gets no key. The
    // two Left presses sweep to the row's start, and the three Right presses walk back across it.
    for (key in listOf("left", "left", "right", "right", "right")) {
        if (screen().focused == label) break
        press(key)
    }
    press("center")
}

/** The file manager on a storage tree made for the run: a folder with two videos, an image, an APK and a text file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class FileManagerTest {
    /**
     * Runs around each test; the app's network calls during the test go to it.
     */
    @get:Rule
    val stubs = Stubs()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var driver: AppDriver

    @Before
    fun storageTree() {
        // mkdirs also creates the shared storage root if it does not exist yet.
        val folder = File(AppDriver.sharedStorage(), "Filme").apply { mkdirs() }
        // Not real videos: the player stays on the file it was given and only moves on when asked.
        File(folder, "a.mp4").writeText("video a")
        File(folder, "b.mkv").writeText("video b")
        File(folder, "bild.jpg").writeText("jpg")
        File(folder, "app.apk").writeText("apk")
        File(folder, "notiz.txt").writeText("text")
        IptvTestSupport.reset() // no account: Home shows its setup message
        AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
        driver = AppDriver(MainActivity::class.java)
        driver.openFromDrawer(app.getString(R.string.menu_file_manager))
    }

    @After
    fun close() {
        driver.close()
        // Resets the shared splash flag, so the next test's start shows the splash like a first
        // start.
        AppState.splashWasShown = false
    }

    private fun openFolder() {
        driver.waitForText("Interner Speicher")
        // A first key may only show the focus.
        repeat(2) { if (!driver.screen().has("Filme")) driver.press("center") }
        driver.waitForText("Filme")
        // startsWith, because the focused entry's text holds more than the bare name.
        while (driver.screen().focused?.startsWith("Filme") != true) driver.press("down")
        driver.press("center")
        // notiz.txt sorts last among the five files, so its presence shows the folder has loaded.
        driver.waitForText("notiz.txt")
    }

    private fun open(name: String) {
        // Six Down presses at most, enough to pass the five entries. The assertion prints the
        // whole screen when the name is not reached.
        repeat(6) { if (driver.screen().focused?.startsWith(name) != true) driver.press("down") }
        assertTrue(driver.screen().toString(), driver.screen().focused!!.startsWith(name))
        driver.press("center")
    }

    @Test
    fun listsTheRootsAndTheFolderEntries() {
        val roots = driver.waitForText("Interner Speicher")
        // The root entry carries its free-space line.
        assertTrue(roots.toString(), roots.has(" frei von "))
        openFolder()
        val screen = driver.screen()
        listOf("a.mp4", "app.apk", "b.mkv", "bild.jpg", "notiz.txt").forEach { assertTrue(screen.toString(), screen.has(it)) }
        assertTrue(screen.toString(), screen.has("Interner Speicher / Filme"))
        driver.press("back")
        // Back returns to the roots: "Filme" is listed again and the folder's files are gone.
        driver.waitFor { it.has("Filme") && !it.has("notiz.txt") }
    }

    @Test
    fun anEmptyStorageGivesTheFocusToTheBackButton() {
        // Removes the test folder written in @Before, so the root opens to an empty list.
        File(Environment.getExternalStorageDirectory(), "Filme").deleteRecursively()
        val empty = app.getString(R.string.file_manager_empty_folder)
        driver.waitForText("Interner Speicher")
        driver.idle()
        // The first key only settles the focus on the root.
        driver.press("down")
        driver.press("center")
        driver.waitForText(empty)
        // "✕" is the focused text of the back button.
        driver.waitFor { it.focused == "✕" }
    }

    @Test
    fun aVideoPlaysWithTheOtherVideoOfItsFolderQueued() {
        openFolder()
        open("a.mp4")
        // The player's title shows the file that plays; its next button goes on with b.mkv.
        driver.waitFor { it.texts.contains("a.mp4") }
        // Moves right until the player's next button is focused.
        while (driver.screen().focused != app.getString(R.string.mediathek_article_next)) driver.press("right")
        driver.press("center")
        // The next button goes on to b.mkv, the other video in the folder.
        driver.waitFor { it.texts.contains("b.mkv") }
        // At the last video the focus stays on the player, so Back closes it and the list takes the focus again.
        driver.press("back")
        driver.waitFor { it.focused?.startsWith("a.mp4") == true }
    }

    @Test
    fun anApkAsksForInstallAccessAndOpensTheInstallerOnReturn() {
        openFolder()
        // Denying install access makes opening the APK go to the settings screen first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        open("app.apk")
        val settings = shadowOf(app).nextStartedActivity
        println("started: $settings")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(app.getString(R.string.file_manager_install_permission_message), ShadowToast.getTextOfLatestToast())
        // The user allows installs in settings and comes back. userLeaving comes before pause, as
        // when the user leaves the app.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        driver.controller.userLeaving()
        driver.controller.pause().stop().restart().resume()
        driver.idle()
        // On resume the app goes on to the installer with the APK's MIME type and its path in the
        // data URI.
        val installer = shadowOf(app).nextStartedActivity
        println("started: $installer")
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.data.toString(), installer.data.toString().endsWith("/Filme/app.apk"))
    }

    @Test
    fun anImageOpensItsViewerAndATextFileWithoutAppShowsTheToast() {
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.ViewActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("image/*")
        })
        // With activity checks on, starting an intent that no activity resolves fails, which is
        // what leads to the toast for the text file.
        shadowOf(app).checkActivities(true)
        openFolder()
        open("bild.jpg")
        val view = shadowOf(app).nextStartedActivity
        println("started: $view")
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/jpeg", view.type)
        assertTrue(view.data.toString(), view.data.toString().endsWith("/Filme/bild.jpg"))
        open("notiz.txt")
        // Nothing was started for the text file; the toast takes its place.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.file_manager_no_matching_app), ShadowToast.getTextOfLatestToast())
    }
}
