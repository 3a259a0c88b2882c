/*
 * Checks the programme guide end to end by starting MainActivity through AppDriver and counting
 * guide downloads in the request log of the Stubs rule. One test starts the app twice and then
 * asks for an update from the settings. One reads a channel's current programme from storage and
 * expects it in the IPTV preview. One cuts an update off mid-run and expects the next start to
 * finish it without a new download. The last gets the guide from a playlist added in the settings.
 * AppState.splashWasShown is shared between starts, so each test sets it back to false before a
 * new start and again when it ends.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class EpgUpdateTest {
    /**
     * The rule runs around each test, and its log keeps one line per request, which downloads()
     * searches.
     */
    @get:Rule
    val stubs = Stubs()

    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so stored logins and data from an earlier test do not leak into the
     * next.
     */
    @Before
    fun clean() = IptvTestSupport.reset()

    /**
     * Counts every logged GET of the compressed guide: 1 after the first start, 2 after "Update
     * EPG now".
     */
    private fun downloads() = stubs.log.count { it.contains("GET /files/epg.xml.gz") }

    // The account's IPTV data as the start check stores it, with the stand-in's guide URL.
    private fun loggedInWithGuideUrl() = IptvTestSupport.login("active@example.com", "dev-active-0001")

    @Test
    fun theAppStartUpdatesTheGuideOnceAndUpdateNowInSettingsDownloadsItAgain() {
        // The stored login of an account; its start check stores the guide URL.
        runBlocking {
            // A stored token and mail address make the start act as a logged-in account, so its
            // start check runs.
            context.appDataStore.edit {
                it[AppPreferenceKeys.API_TOKEN] = "dev-active-0001"
                it[AppPreferenceKeys.MAIL] = "active@example.com"
            }
        }
        // Granted before the activity starts, so no permission request stops the start on its way
        // to the guide update.
        AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
        try {
            AppDriver(MainActivity::class.java).use { app ->
                app.waitFor(60_000) { AppState.epgDataStatus.value == EpgDataStatus.AVAILABLE }
                // Exactly one download: the first start fetched the guide once and no more.
                assertEquals(1, downloads())
            }
            // A second start within the interval downloads nothing.
            AppState.splashWasShown = false
            AppDriver(MainActivity::class.java).use { app ->
                app.waitForText(context.getString(R.string.menu_settings))
                // The three seconds give the second start time to decide whether to update; the
                // count stays 1 because the interval has not passed.
                app.waitMs(3_000)
                assertEquals(1, downloads())
                // Drawer -> the settings button at its foot -> "Update EPG now".
                app.press("left")
                val settings = context.getString(R.string.menu_settings)
                // Six Down presses reach the foot of the drawer.
                repeat(6) { app.press("down") }
                // At most three Right presses, checked before each, so the focus stops on the
                // settings button instead of passing it.
                repeat(3) { if (app.screen().focused?.contains(settings) != true) app.press("right") }
                app.press("center")
                val updateNow = context.getString(R.string.settings_epg_update_now)
                app.waitForText(updateNow)
                // Up to twelve Down presses, each made only while "Update EPG now" is not focused.
                repeat(12) { if (app.screen().focused?.contains(updateNow) != true) app.press("down") }
                app.press("center")
                // Waits for both a second download and the status going back to AVAILABLE, so the
                // update has also been processed.
                app.waitFor(60_000) { downloads() == 2 && AppState.epgDataStatus.value == EpgDataStatus.AVAILABLE }
            }
        } finally {
            // Runs even when an assertion fails, so later tests start with the splash screen
            // again.
            AppState.splashWasShown = false
        }
    }

    @Test
    fun theIptvPreviewShowsTheChannelsCurrentProgramme() = runBlocking<Unit> {
        loggedInWithGuideUrl()
        // The expected title comes from the same storage the screen reads, so the test does not
        // depend on the clock.
        val current = EpgStorage.readProgrammeWindowForChannel(context, "Stub Eins", "stub1").currentProgramme
        assertNotNull(current)
        IptvTestSupport.startAppOnIptv().use { app ->
            listOf("right", "center").forEach(app::press)
            // Both the "now" label and the title must be shown together for the wait to end.
            app.waitFor { it.has(context.getString(R.string.epg_now)) && it.has(current!!.title) }
        }
    }

    @Test
    fun anUpdateCutOffWhenTheAppEndsResumesFromItsCheckpointAtTheNextStart() {
        loggedInWithGuideUrl()
        AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
        val state = File(context.filesDir, "epg_jobs/server_state.json")
        // Once the download is recorded, holds the EPG thread so the app ends in the middle of the update.
        val hold = CountDownLatch(1)
        // Polls every millisecond for the checkpoint file. It then queues on the EPG dispatcher a
        // task that blocks until hold counts down, and the update queued behind that task stalls.
        val holder = thread {
            while (!state.isFile) Thread.sleep(1)
            EpgProcessingDispatcher.dispatcher.dispatch(Dispatchers.Default) { hold.await() }
        }
        try {
            // The activity closes as soon as the holder thread has finished, that is right after
            // the blocking task is queued, so the update is still unfinished.
            AppDriver(MainActivity::class.java).use { app -> app.waitFor(60_000) { !holder.isAlive } }
            hold.countDown()
            // The ended run lets go of the EPG lock on the main thread, which runs on without the activity.
            while (!EpgProcessingDispatcher.tryAcquire("test")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            EpgProcessingDispatcher.release("test")
            // The checkpoint outlives the cut-off run.
            assertTrue(state.isFile)
            AppState.splashWasShown = false
            AppDriver(MainActivity::class.java).use { app ->
                app.waitFor(60_000) { AppState.epgDataStatus.value == EpgDataStatus.AVAILABLE }
            }
            // Still one download in total: the second start went on from the checkpoint instead of
            // fetching the guide again.
            assertEquals(1, downloads())
        } finally {
            // Counting down a latch that is already at zero has no effect, so this is harmless
            // after the countDown above. It also frees the dispatcher if the test failed before
            // that point.
            hold.countDown()
            AppState.splashWasShown = false
        }
    }

    @Test
    fun aPlaylistAddedInSettingsGivesItsChannelsProgrammesFromItsUrlTvg() {
        // Sets the status back, so a status left over from an earlier test cannot end the
        // AVAILABLE wait below.
        AppState.resetEpgDataStatus()
        IptvTestSupport.startApp().use { app ->
            IptvTestSupport.openPlaylists(app)
            app.press("right") // Back button -> URL field
            // The playlist URL is served by the Stubs rule.
            app.type("${stubs.base}/files/playlist.m3u")
            listOf("right", "center").forEach(app::press)
            app.waitFor(60_000) { it.has("Sender: 7") && AppState.epgDataStatus.value == EpgDataStatus.AVAILABLE }
            // Looks up "Stub Eins" in the stored channel list to get the channel id under which
            // its programmes are stored.
            val channel = IptvChannelListParser.parseCountries(runBlocking { IptvStorage.readChannelListJson(context) })
                .flatMap { it.channels }.first { it.channelName == "Stub Eins" }
            val current = runBlocking { EpgStorage.readProgrammeWindowForChannel(context, channel.channelName, channel.channelId) }
                .currentProgramme
            assertNotNull(current)
            // Home, then the IPTV screen: its first group's first channel plays with its programme from the playlist's guide.
            app.press("home")
            IptvTestSupport.openIptv(app)
            listOf("right", "center").forEach(app::press)
            app.waitFor { it.has(context.getString(R.string.epg_now)) && it.has(current!!.title) }
        }
    }
}
