package eu.zallerex.tvplayer

import android.content.Context
import androidx.datastore.preferences.core.edit
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpgUpdateTest {
    @get:Rule
    val stubs = Stubs()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun downloads() = stubs.log.count { it.contains("GET /files/epg.xml.gz") }

    private suspend fun loggedInWithGuideUrl() {
        val channels = """{"DE":{"id":"DE","land":"Deutschland","channels":[
            {"channel_id":"stub1","channel_name":"Stub Eins","catchup_days":"2","tvg_id":"stub1.de"},
            {"channel_id":"news","channel_name":"Stub News","catchup_days":"2","tvg_id":"news.de"}]}}"""
        context.appDataStore.edit {
            it[AppPreferenceKeys.API_TOKEN] = "dev-active-0001"
            it[AppPreferenceKeys.IPTV_CHANNELLIST] = channels
            it[AppPreferenceKeys.IPTV_EPG_URL] = JSONArray(listOf("${stubs.base}/files/epg.xml.gz")).toString()
        }
    }

    @Test
    fun forcedUpdateDownloadsTheGuideAndStatusTurnsAvailable() = runBlocking {
        loggedInWithGuideUrl()
        assertEquals(EpgRepository.EpgUpdateResult.SUCCESS, EpgRepository(context).forceUpdate())
        assertEquals(EpgDataStatus.AVAILABLE, AppState.epgDataStatus.value)
        assertEquals(1, downloads())
        // A second start within the interval finds valid data and downloads nothing.
        assertEquals(EpgRepository.EpgUpdateResult.NOT_REQUIRED, EpgRepository(context).updateIfNeeded())
        assertEquals(1, downloads())
        val window = EpgStorage.readProgrammeWindowForChannel(context, "Stub Eins", "stub1")
        assertNotNull(window.currentProgramme)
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
