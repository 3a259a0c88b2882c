package eu.zallerex.tvplayer

import androidx.compose.runtime.LaunchedEffect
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
    @get:Rule val stubs = Stubs()

    @Before
    fun clean() {
        IptvTestSupport.reset()
        IptvTestSupport.login("active@example.com", "dev-active-0001")
    }

    private fun live(server: String, channel: String) = "${stubs.base}/iptv/$server/live/key-active-7f3a/$channel.wav"

    @Test
    fun aChosenChannelPlaysItsStreamAndChannelKeysMoveToItsNeighbours() {
        IptvTestSupport.show { IptvScreen() }.use { app ->
            app.waitForText("Stub Eins")
            listOf("right", "center").forEach(app::press)
            app.waitForText("Server 2")
            assertEquals(live("s2", "stub1"), IptvTestSupport.playerUri())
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
        IptvTestSupport.show { IptvScreen() }.use { app ->
            app.waitForText("Stub Eins")
            listOf("right", "center").forEach(app::press)
            app.waitForText("Server 2")
            assertEquals(live("s2", "stub1"), IptvTestSupport.playerUri())
            assertTrue(stubs.log.any { it.contains("/iptv/s1/live/key-active-7f3a/stub1.wav") && it.contains("503") })
        }
    }

    @Test
    fun aPastProgrammeChosenInTheProgrammePanelPlaysFromTheArchive() {
        val start = (System.currentTimeMillis() / 1000L - 3_600L) * 1000L
        iptvProgrammePanelSlot = { request ->
            LaunchedEffect(request.focusRequest) {
                request.onArchiveProgrammeSelected(EpgProgramme("stub1.de", start, start + 1_800_000L, "Rückblick", "", "de", "de"))
            }
        }
        IptvTestSupport.show { IptvScreen() }.use { app ->
            app.waitForText("Stub Eins")
            // Plays in the preview, then full screen; Right opens the programme panel.
            listOf("right", "center").forEach(app::press)
            app.waitForText("Server 2")
            val handed = IptvTestSupport.recordMediaItems()
            listOf("center", "right").forEach(app::press)
            app.waitFor { "${stubs.base}/iptv/s2/archive/key-active-7f3a/stub1/${start / 1000L}/1800.wav" in handed }
        }
    }
}
