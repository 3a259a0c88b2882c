package eu.zallerex.tvplayer

import android.content.Context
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
    fun forcedUpdateDownloadsTheGuideAndStatusTurnsAvailable() = runBlocking<Unit> {
        loggedInWithGuideUrl()
        assertEquals(EpgRepository.EpgUpdateResult.SUCCESS, EpgRepository(context).forceUpdate())
        assertEquals(EpgDataStatus.AVAILABLE, AppState.epgDataStatus.value)
        assertEquals(1, downloads())
        // A second start within the interval finds valid data and downloads nothing.
        assertEquals(EpgRepository.EpgUpdateResult.NOT_REQUIRED, EpgRepository(context).updateIfNeeded())
        assertEquals(1, downloads())
        // The IPTV screen's preview shows the channel's current programme below it.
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
