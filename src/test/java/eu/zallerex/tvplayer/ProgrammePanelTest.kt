package eu.zallerex.tvplayer

import coil3.SingletonImageLoader
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class ProgrammePanelTest {
    @get:Rule val stubs = Stubs()

    private val defaultLocale = Locale.getDefault()

    @Before
    fun clean() {
        IptvTestSupport.reset()
    }

    @After
    fun restore() {
        Locale.setDefault(defaultLocale)
        SingletonImageLoader.reset()
    }

    // Plays Stub Eins full screen and opens its programme panel (live tab, airing programme focused).
    private fun openPanel(app: AppDriver) {
        listOf("right", "center").forEach(app::press)
        app.waitForText("Server 2")
        listOf("center", "right").forEach(app::press)
        app.waitFor { it.focused?.contains("Jetzt") == true }
    }

    @Test
    fun thePanelListsTheGuideAndAPastProgrammePlaysFromTheArchive() {
        IptvTestSupport.startAppOnIptv("active@example.com", "dev-active-0001").use { app ->
            openPanel(app)
            val handed = IptvTestSupport.recordMediaItems()
            // Up to the tabs, over to the archive; it opens on the airing programme, up is the one before.
            listOf("up", "right", "center").forEach(app::press)
            app.waitFor { it.focused?.contains("Jetzt") == true && it.has("Archiv") }
            app.press("up")
            val past = app.screen().focused.orEmpty()
            assertTrue(past, listOf("Nachtprogramm", "Kitchen Stories", "Bergrettung", "Der Abendfilm").any { past.contains(it) })
            app.press("center")
            app.waitFor { handed.any { it.startsWith("${stubs.base}/iptv/s2/archive/key-active-7f3a/stub1/") } }
        }
    }

    @Test
    fun detailsShowTheTvMazeTextTranslatedToTheAppLanguage() {
        Locale.setDefault(Locale.GERMAN)
        IptvTestSupport.startAppOnIptv("active@example.com", "dev-active-0001").use { app ->
            Locale.setDefault(Locale.GERMAN)
            openPanel(app)
            repeat(4) { if (app.screen().focused?.contains("Kitchen Stories") != true) app.press("down") }
            app.press("right")
            // TVmaze's English summary (its language by ISO code), through the LibreTranslate stand-in into German, and its images.
            app.waitForText("Köche aus around")
            app.waitFor { stubs.log.any { it.contains("GET /files/img/tvmaze/102-") } }
            // "Bergrettung" matches only an aka of TVmaze's "Alpine Rescue": its text and images all the same.
            listOf("right", "down", "right").forEach(app::press)
            app.waitForText("mountain rescuers")
            app.waitFor { stubs.log.any { it.contains("GET /files/img/tvmaze/101-") } }
        }
    }
}
