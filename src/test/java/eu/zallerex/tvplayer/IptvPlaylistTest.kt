package eu.zallerex.tvplayer

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Own M3U playlists, and the IPTV screen with only such a list, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class IptvPlaylistTest {
    @get:Rule val stubs = Stubs()

    private val url get() = "${stubs.base}/files/playlist.m3u"

    @Before
    fun clean() = IptvTestSupport.reset()

    private fun AppDriver.add(text: String) {
        type(text)
        listOf("right", "center").forEach(::press)
    }

    @Test
    fun aPlaylistAddedInSettingsIsListedOnceAndItsChannelsShowInIptv() {
        IptvTestSupport.startApp().use { app ->
            IptvTestSupport.openPlaylists(app)
            app.press("right") // Back button -> URL field
            app.add("ftp://x")
            app.waitForText("Es werden nur HTTP- und HTTPS-Adressen unterstützt.")
            app.waitMs(300) // focus goes back to the URL field
            repeat(7) { app.press("DEL") }
            app.add(url)
            app.waitFor { it.has(url) && it.has("Sender: 7") }
            app.waitMs(300)
            app.add(url)
            app.waitForText("bereits hinzugefügt")

            app.press("home")
            IptvTestSupport.openIptv(app)
            val screen = app.screen()
            assertTrue(screen.toString(), screen.has("Allgemein") && screen.has("Nachrichten") && screen.has("Stub Zwei"))
            assertFalse(screen.has("Germany"))
        }
        // The stand-in's group title "Doku, Wissen" holds a comma; the name still follows the comma after the attributes.
        val names = runBlocking { IptvChannelListParser.parseCountries(IptvStorage.readChannelListJson(IptvTestSupport.context)) }
            .flatMap { it.channels }.map { it.channelName }
        assertTrue(names.toString(), "World Docs" in names)
    }

    @Test
    fun aLocalFavouriteSurvivesARestartAndGoesWithItsDeletedPlaylist() {
        runBlocking { LocalIptvPlaylistRepository.addPlaylist(IptvTestSupport.context, url) }
        IptvTestSupport.startAppOnIptv().use { app ->
            // Group -> its first channel -> the channel's star.
            listOf("right", "right", "center").forEach(app::press)
            app.waitForText("Aus Favoriten entfernen")
            // Star -> channel -> group -> the country column that favourites bring -> Favourites card.
            listOf("left", "left", "left", "up", "center").forEach(app::press)
            val screen = app.waitFor { !it.has("Nachrichten") }
            assertTrue(screen.toString(), screen.has("Stub Eins") && !screen.has("Stub Zwei"))
        }
        IptvTestSupport.startAppOnIptv().use { app ->
            app.waitForText("Favoriten 1 Sender")
            app.press("home")
            IptvTestSupport.openPlaylists(app)
            app.waitForText("Sender: 7")
            // Back button -> URL field -> the row's delete button, then confirm in the dialog.
            listOf("right", "down", "center").forEach(app::press)
            app.waitForText("Playlist löschen?")
            // Cancelled, or closed with Back, the dialog leaves focus on the row's button, and OK opens it again.
            listOf("right", "center").forEach(app::press)
            app.waitFor { !it.has("Playlist löschen?") }
            app.press("center")
            app.waitForText("Playlist löschen?")
            app.press("back")
            app.waitFor { !it.has("Playlist löschen?") }
            app.press("center")
            app.waitForText("Playlist löschen?")
            app.press("center")
            app.waitForText("Noch keine Playlist gespeichert.")
        }
        val context = IptvTestSupport.context
        runBlocking {
            assertTrue(IptvStorage.readFavoriteChannels(context).isEmpty())
            assertTrue(IptvChannelListParser.parseCountries(IptvStorage.readChannelListJson(context)).all { it.channels.isEmpty() })
        }
    }
}
