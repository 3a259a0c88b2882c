package eu.zallerex.tvplayer

import android.content.Context
import androidx.datastore.preferences.core.edit
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class EpgUpdateTest {
    @get:Rule
    val stubs = Stubs()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun clean() = IptvTestSupport.reset()

    private fun downloads() = stubs.log.count { it.contains("GET /files/epg.xml.gz") }

    // The account's IPTV data as the start check stores it, with the stand-in's guide URL.
    private fun loggedInWithGuideUrl() = IptvTestSupport.login("active@example.com", "dev-active-0001")

    @Test
    fun theAppStartUpdatesTheGuideOnceAndUpdateNowInSettingsDownloadsItAgain() {
        // The stored login of an account; its start check stores the guide URL.
        runBlocking {
            context.appDataStore.edit {
                it[AppPreferenceKeys.API_TOKEN] = "dev-active-0001"
                it[AppPreferenceKeys.MAIL] = "active@example.com"
            }
        }
        AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
        try {
            AppDriver(MainActivity::class.java).use { app ->
                app.waitFor(60_000) { AppState.epgDataStatus.value == EpgDataStatus.AVAILABLE }
                assertEquals(1, downloads())
            }
            // A second start within the interval downloads nothing.
            AppState.splashWasShown = false
            AppDriver(MainActivity::class.java).use { app ->
                app.waitForText(context.getString(R.string.menu_settings))
                app.waitMs(3_000)
                assertEquals(1, downloads())
                // Drawer -> the settings button at its foot -> "Update EPG now".
                app.press("left")
                val settings = context.getString(R.string.menu_settings)
                repeat(6) { app.press("down") }
                repeat(3) { if (app.screen().focused?.contains(settings) != true) app.press("right") }
                app.press("center")
                val updateNow = context.getString(R.string.settings_epg_update_now)
                app.waitForText(updateNow)
                repeat(12) { if (app.screen().focused?.contains(updateNow) != true) app.press("down") }
                app.press("center")
                app.waitFor(60_000) { downloads() == 2 && AppState.epgDataStatus.value == EpgDataStatus.AVAILABLE }
            }
        } finally {
            AppState.splashWasShown = false
        }
    }

    @Test
    fun theIptvPreviewShowsTheChannelsCurrentProgramme() = runBlocking<Unit> {
        loggedInWithGuideUrl()
        assertEquals(EpgRepository.EpgUpdateResult.SUCCESS, EpgRepository(context).forceUpdate())
        val current = EpgStorage.readProgrammeWindowForChannel(context, "Stub Eins", "stub1").currentProgramme
        assertNotNull(current)
        IptvTestSupport.show { IptvScreen() }.use { app ->
            app.waitForText("Stub Eins")
            listOf("right", "center").forEach(app::press)
            app.waitFor { it.has(context.getString(R.string.epg_now)) && it.has(current!!.title) }
        }
    }

    @Test
    fun interruptedUpdateResumesFromItsCheckpoint() = runBlocking {
        loggedInWithGuideUrl()
        val state = File(context.filesDir, "epg_jobs/server_state.json")
        val first = async(Dispatchers.Default) { EpgRepository(context).forceUpdate() }
        while (!state.isFile) Thread.sleep(1)
        // Holds the EPG thread, cancels the run, then lets it go: it stops at its next step.
        val hold = CountDownLatch(1)
        EpgProcessingDispatcher.dispatcher.dispatch(Dispatchers.Default) { hold.await() }
        first.cancel()
        hold.countDown()
        runCatching { first.await() }
        assertTrue(state.isFile)
        assertEquals(EpgRepository.EpgUpdateResult.SUCCESS, EpgRepository(context).updateIfNeeded())
        assertEquals(1, downloads())
        assertEquals(EpgDataStatus.AVAILABLE, AppState.epgDataStatus.value)
    }

    @Test
    fun localPlaylistUrlTvgGetsProgrammes() = runBlocking {
        AppState.resetEpgDataStatus()
        // Adding the playlist starts the local guide update in the background.
        LocalIptvPlaylistRepository.addPlaylist(context, "${stubs.base}/files/playlist.m3u")
        val deadline = System.currentTimeMillis() + 30_000
        while (AppState.epgDataStatus.value != EpgDataStatus.AVAILABLE && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(EpgDataStatus.AVAILABLE, AppState.epgDataStatus.value)
        val channel = IptvChannelListParser.parseCountries(IptvStorage.readChannelListJson(context))
            .flatMap { it.channels }.first { it.channelName == "Stub News" }
        val window = EpgStorage.readProgrammeWindowForChannel(context, channel.channelName, channel.channelId)
        assertNotNull(window.currentProgramme)
    }
}
