/*
 * Drives the IPTV screen with remote-key presses after a login with an account token known to the
 * Stubs server, and checks which countries, groups and channels it lists. The @Before reset
 * empties the data store, so a favourite from one test never reaches another. Within a test,
 * closing one driver and starting a second acts as a restart whose stored data must persist.
 */
package eu.zallerex.tvplayer

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class IptvScreenTest {
    @get:Rule val stubs = Stubs()

    @Before
    fun clean() = IptvTestSupport.reset()

    @Test
    fun loggedInTheServerListShowsCountriesGroupsAndChannels() {
        // With a token, the screen shows the server's country list, so the heading for own
        // playlists must be absent.
        IptvTestSupport.startAppOnIptv("active@example.com", "dev-active-0001").use { app ->
            val screen = app.screen()
            assertTrue(screen.toString(), screen.has("Germany") && screen.has("Austria") && screen.has("18+"))
            assertTrue(screen.has("News") && screen.has("Stub Zwei"))
            assertFalse(screen.has("Eigene IPTV-Listen"))
        }
    }

    @Test
    fun aFavouriteShowsInFavouritesModeAndSurvivesARestart() {
        IptvTestSupport.startAppOnIptv("active@example.com", "dev-active-0001").use { app ->
            // Country -> its first channel -> the channel's star.
            listOf("right", "right", "center").forEach(app::press)
            app.waitForText("Aus Favoriten entfernen")
            // Star -> channel -> group -> country -> Favourites card.
            listOf("left", "left", "left", "up", "center").forEach(app::press)
            val screen = app.waitFor { !it.has("News") }
            assertTrue(screen.toString(), screen.has("Stub Eins") && !screen.has("Stub Zwei"))
        }
        // No credentials here: the first start's token and favourite are still in the data store,
        // because reset runs only before each test.
        IptvTestSupport.startAppOnIptv().use { app ->
            app.waitForText("Favoriten 1 Sender")
            listOf("up", "center").forEach(app::press)
            val screen = app.waitFor { !it.has("News") }
            assertTrue(screen.toString(), screen.has("Stub Eins") && !screen.has("Stub Zwei"))
        }
    }

    @Test
    fun anAccountWithAdultContentHiddenShowsNoAdultCountry() {
        // This account's token must leave out the adult country, both its "18+" label and its
        // name.
        IptvTestSupport.startAppOnIptv("family@example.com", "dev-family-0003").use { app ->
            val screen = app.screen()
            assertTrue(screen.toString(), screen.has("Germany") && !screen.has("18+") && !screen.has("Adult"))
        }
    }
}
