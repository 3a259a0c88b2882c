/*
 * Calls the IPTV storage and the playlist repository directly, with no screen. It runs against a
 * data store emptied before each test and a Stubs server that serves the playlist file.
 */
package eu.zallerex.tvplayer

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IptvStorageTest {
    @get:Rule val stubs = Stubs()

    private val context get() = IptvTestSupport.context
    /**
     * One channel with id stub1, shared by the favourite and history calls. Its country code DE
     * matches the one passed to recordChannelOpened.
     */
    private val channel = IptvChannel("stub1", "Stub Eins", "DE", "de", "general", "", "", "", "2", "", "1")

    @Before
    fun clean() = IptvTestSupport.reset()

    @Test
    fun aTemplateThatNeedsAServerGivesNoStreamWithoutServers() {
        // With an empty server list, the template's server placeholder has nothing to expand to,
        // so no candidate URL is built.
        assertTrue(IptvStorage.buildStreamCandidates("{IPTV_SERVER_URL}/live/k/stub1.wav", emptyList()).isEmpty())
    }

    @Test
    fun clearingSelectionAndHistoryKeepsTheFavourites() = runBlocking {
        IptvStorage.setChannelFavorite(context, channel, true)
        IptvStorage.recordChannelOpened(context, "DE", channel)
        IptvStorage.clearLocalSelectionAndHistory(context)
        assertEquals(listOf("stub1"), IptvStorage.readFavoriteChannels(context).map { it.channelId })
        assertTrue(IptvStorage.readRecentChannels(context).isEmpty())
        assertNull(IptvStorage.readLastSelectedCountry(context))
    }

    @Test
    fun clearingAllPlaylistsReportsHowManyWereRemoved() = runBlocking {
        LocalIptvPlaylistRepository.addPlaylist(context, "${stubs.base}/files/playlist.m3u")
        assertEquals(1, LocalIptvPlaylistRepository.clearAll(context))
        assertTrue(LocalIptvPlaylistRepository.readPlaylists(context).isEmpty())
    }
}
