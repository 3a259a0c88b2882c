package eu.zallerex.tvplayer

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.edit
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProgrammePanelTest {
    @get:Rule
    val stubs = Stubs()

    private val defaultLocale = Locale.getDefault()
    private val channel = IptvChannel(
        "stub1", "Stub Eins", "DE", "de", "general", "1", "stub1.png", "1", "2", "0", "1", "stub1.de"
    )
    private val archived = mutableListOf<EpgProgramme>()
    private var driver: AppDriver? = null

    @After
    fun tearDown() {
        driver?.close()
        Locale.setDefault(defaultLocale)
    }

    private fun openPanel(tab: IptvProgrammeTab, locale: Locale = defaultLocale): AppDriver {
        runBlocking {
            RuntimeEnvironment.getApplication().appDataStore.edit { it[AppPreferenceKeys.API_TOKEN] = "dev-active-0001" }
        }
        val app = AppDriver(ComponentActivity::class.java).also { driver = it }
        Locale.setDefault(locale)
        (app.activity as ComponentActivity).setContent {
            var selectedTab by remember { mutableStateOf(tab) }
            IptvProgrammePanel(
                channel = channel,
                selectedTab = selectedTab,
                onTabSelected = { selectedTab = it },
                activeArchiveProgramme = null,
                onReturnToLive = {},
                onArchiveProgrammeSelected = { archived += it },
                onMoveLeft = {},
                onInteraction = {},
                focusRequest = 0,
            )
        }
        app.idle()
        return app
    }

    @Test
    fun archiveTabListsTheGuideAndAPastRowStartsArchivePlayback() {
        val app = openPanel(IptvProgrammeTab.ARCHIVE)
        val screen = app.waitForText("Nachtprogramm")
        assertTrue(screen.toString(), screen.has("Bergrettung") && screen.has("Der Abendfilm"))
        app.press("up")
        val focused = app.screen().focused.orEmpty()
        app.press("center")
        assertEquals(1, archived.size)
        val programme = archived.single()
        assertTrue(focused, focused.contains(programme.title))
        assertTrue(programme.stopEpochMillis <= System.currentTimeMillis())
    }

    @Test
    fun detailsShowTheTvMazeTextTranslatedToTheAppLanguage() {
        val app = openPanel(IptvProgrammeTab.LIVE, Locale.GERMAN)
        app.waitForText("Kitchen Stories")
        repeat(4) { if (app.screen().focused?.contains("Kitchen Stories") != true) app.press("down") }
        app.press("right")
        // TVmaze's English summary, through the LibreTranslate stand-in into German.
        app.waitForText("Köche")
        val programme = EpgProgramme("stub1.de", 0, 1, "Kitchen Stories", "", "en", "en")
        val metadata = runBlocking {
            ProgrammeMetadataRepository(app.activity).resolve(programme, "stub1", "de")
        }
        assertTrue(metadata.artwork.toString(), metadata.artwork.any { it.url.startsWith("${stubs.base}/files/img/tvmaze/102-") })
    }
}
