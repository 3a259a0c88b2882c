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
class IptvPlaylistTest {
    @get:Rule val stubs = Stubs()

    @Before
    fun clean() = IptvTestSupport.reset()

    @Test
    fun aPlaylistIsAddedOnceListedWithItsChannelsAndDeletedWithItsFavourites() {
        val url = "${stubs.base}/files/playlist.m3u"
        IptvTestSupport.show { IptvListSettingsScreen(onBack = {}) }.use { app ->
            app.waitForText("Noch keine Playlist gespeichert.")
            app.press("right")
            app.type("ftp://x")
            listOf("right", "center").forEach(app::press)
            app.waitForText("Es werden nur HTTP- und HTTPS-Adressen unterstützt.")
            repeat(7) { app.press("DEL") }
            app.type(url)
            listOf("right", "center").forEach(app::press)
            app.waitFor { it.has(url) && it.has("Sender: 7") }
            app.type(url)
            listOf("right", "center").forEach(app::press)
            app.waitForText("bereits hinzugefügt")

            val context = IptvTestSupport.context
            val channels = runBlocking { IptvChannelListParser.parseCountries(IptvStorage.readChannelListJson(context)) }
                .flatMap { it.channels }
            assertEquals(7, channels.size)
            runBlocking { IptvStorage.setChannelFavorite(context, channels.first(), true) }

            // From the URL field down to the row's delete button, then confirm in the dialog.
            listOf("down", "center").forEach(app::press)
            app.waitForText("Playlist löschen?")
            app.press("center")
            app.waitForText("Noch keine Playlist gespeichert.")
            runBlocking {
                assertTrue(IptvStorage.readFavoriteChannels(context).isEmpty())
                assertTrue(IptvChannelListParser.parseCountries(IptvStorage.readChannelListJson(context)).all { it.channels.isEmpty() })
            }
        }
    }
}
