/*
 * Plays IPTV channels through the player and checks which stream URL it is handed. One test zaps
 * between neighbours with the channel keys. One checks that a failing server is passed over for
 * the next one. One plays a past programme of a playlist channel from its catch-up source. The
 * stream address comes from IptvTestSupport.playerUri(), and the server's answers from the request
 * log of the Stubs rule.
 */
package eu.zallerex.tvplayer

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class IptvPlaybackTest {
    /**
     * Runs around each test and serves the streams, the playlist and the archive files.
     */
    @get:Rule val stubs = Stubs()

    @Before
    fun clean() {
        IptvTestSupport.reset()
    }

    /**
     * For example, live("s2", "stub1") gives "<base>/iptv/s2/live/key-active-7f3a/stub1.wav".
     */
    private fun live(server: String, channel: String) = "${stubs.base}/iptv/$server/live/key-active-7f3a/$channel.wav"

    @Test
    fun aChosenChannelPlaysItsStreamAndChannelKeysMoveToItsNeighbours() {
        IptvTestSupport.startAppOnIptv("active@example.com", "dev-active-0001").use { app ->
            listOf("right", "center").forEach(app::press)
            // "Server 2" on screen shows which server the stream plays from.
            app.waitForText("Server 2")
            assertEquals(live("s2", "stub1"), IptvTestSupport.playerUri())
            // Channel up moves from stub1 to stub2, and channel down moves back.
            app.press("chup")
            app.waitFor { IptvTestSupport.playerUri() == live("s2", "stub2") }
            app.press("chdown")
            app.waitFor { IptvTestSupport.playerUri() == live("s2", "stub1") }
        }
    }

    @Test
    fun whenTheFirstServerFailsTheNextServersUrlPlays() {
        // The last working server is tried first: here the one that is down.
        IptvServerFailover.markWorking("${stubs.base}/iptv/s1")
        IptvTestSupport.startAppOnIptv("active@example.com", "dev-active-0001").use { app ->
            listOf("right", "center").forEach(app::press)
            app.waitForText("Server 2")
            assertEquals(live("s2", "stub1"), IptvTestSupport.playerUri())
            // The log shows that s1 was tried for this channel and answered 503 before s2 played.
            assertTrue(stubs.log.any { it.contains("/iptv/s1/live/key-active-7f3a/stub1.wav") && it.contains("503") })
        }
    }

    @Test
    fun aPastProgrammeOfAPlaylistChannelPlaysFromItsCatchupSource() {
        AppDriver.grant(*AppDriver.SET_UP_PERMISSIONS)
        // Added straight through the repository, so no settings screen is needed to get the
        // playlist's channels.
        runBlocking { LocalIptvPlaylistRepository.addPlaylist(IptvTestSupport.context, "${stubs.base}/files/playlist.m3u") }
        IptvTestSupport.startAppOnIptv().use { app ->
            // Group -> its first channel plays in the preview, then full screen; Right opens the programme panel.
            listOf("right", "center").forEach(app::press)
            app.waitFor { IptvTestSupport.playerUri() != null }
            // handed collects the media items given to the player; it is searched below for the
            // archive URL.
            val handed = IptvTestSupport.recordMediaItems()
            listOf("center", "right").forEach(app::press)
            // Sixty seconds, as the guide has to be processed before the programme panel shows
            // "Jetzt".
            app.waitFor(60_000) { it.focused?.contains("Jetzt") == true }
            // Up to the tabs, over to the archive; up from the airing programme is the one before it.
            listOf("up", "right", "center").forEach(app::press)
            app.waitFor { it.focused?.contains("Jetzt") == true && it.has("Archiv") }
            listOf("up", "center").forEach(app::press)
            // The base is escaped so its dots and colons match literally. For example
            // ".../files/media/stub1.wav?utc=123&duration=60" matches.
            val archive = Regex("""${Regex.escape(stubs.base)}/files/media/stub1\.wav\?utc=\d+&duration=\d+""")
            app.waitFor { handed.any(archive::matches) }
            // Back closes the programme overlay, then leaves full screen.
            listOf("back", "back").forEach(app::press)
            // "Allgemein" shows again once full screen is left.
            app.waitForText("Allgemein")
        }
    }
}
