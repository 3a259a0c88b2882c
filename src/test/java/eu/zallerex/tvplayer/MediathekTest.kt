/*
 * Drives the Mediathek of MainActivity with remote-key presses against the Stubs server, and
 * checks what the screen shows and which files the server was asked for. The server is a class
 * rule, so one server and one request log serve all tests. Each test therefore stores the log's
 * length in logStart after setup and looks only at later entries. Setup clears the data store and
 * the trailer cache, stores a login, opens the Mediathek from the drawer and waits for its first
 * card to take focus. Teardown closes the driver and resets AppState.splashWasShown, which
 * outlives the activity.
 */
package eu.zallerex.tvplayer

import android.Manifest
import android.app.AppOpsManager
import android.view.ViewGroup
import android.webkit.WebView
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** The Mediathek driven by remote keys against the stand-ins, account active@example.com. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.QUALIFIERS)
class MediathekTest {
    companion object {
        /**
         * As a class rule, one server lives for the whole class and its log grows across tests;
         * see logStart.
         */
        @get:ClassRule @JvmStatic val stubs = Stubs()
    }

    /**
     * The driver for the current test, created anew in start and closed in stop.
     */
    private lateinit var d: AppDriver

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The device as the system sets it up (see ShellTest), and the account logged in.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(92, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppDriver.connectNetwork()
        runBlocking {
            app.appDataStore.edit { it.clear() }
            // The trailer cache lives in shared preferences, outside the data store, so it is
            // cleared on its own. Otherwise a search cached by an earlier test would skip the
            // request that the YouTube trailer test counts.
            app.getSharedPreferences("youtube_trailer_cache", 0).edit().clear().commit()
            AccountStorage.saveLogin(app, "active@example.com", "", "", "", "", "", "", "dev-active-0001")
        }
        d = AppDriver(MainActivity::class.java)
        // Waits for the drawer label first; idle then lets focus settle before the first key
        // press.
        d.waitForText(app.getString(R.string.menu_mediathek))
        d.idle()
        d.press("left")
        // Left opens the drawer, and pressUntil walks down to the Mediathek entry in at most 15
        // presses.
        pressUntil("down", app.getString(R.string.menu_mediathek))
        d.press("center")
        // The Mediathek is open once its first card, Testbild Stories, holds focus.
        d.waitFor { it.focused.orEmpty().startsWith("Testbild Stories") }
        // Requests made during setup are left out of vodRequests and of the search count.
        logStart = stubs.log.size
    }

    @After
    fun stop() {
        d.close()
        AppState.splashWasShown = false
    }

    /**
     * Index into stubs.log where this test's own requests begin.
     */
    private var logStart = 0

    private fun pressUntil(key: String, text: String, exact: Boolean = false) {
        // With exact false, the focused text only has to start with text, so a card label with its
        // year and details still matches its title.
        val reached = { d.screen().focused.orEmpty().let { if (exact) it == text else it.startsWith(text) } }
        // Checks before each press, so no key is sent when focus is already there. After 15
        // presses, the assert below reports the screen.
        repeat(15) { if (reached()) return; d.press(key) }
        assertTrue("$text not reached:\n${d.screen()}", reached())
    }

    private fun topBar(button: String) {
        // Two presses up move focus into the top bar; right then walks along it to the button.
        repeat(2) { d.press("up") }
        pressUntil("right", button)
        d.press("center")
    }

    private fun search(text: String) {
        // Up reaches the search field, whose focused text starts with Suchen. Enter submits the
        // typed query, and idle lets the results load.
        pressUntil("up", "Suchen")
        d.type(text)
        d.press("enter")
        d.idle()
    }

    private fun openArticle(searchText: String, title: String) {
        search(searchText)
        // Waits for a card whose text starts with the title and holds " • ", as the list cards do.
        d.waitFor { it.focused.orEmpty().startsWith(title) && " • " in it.focused.orEmpty() }
        d.press("center")
        // The article page is open once an audio choice, Deutsch or Original, has focus.
        d.waitFor { it.focused == "Deutsch" || it.focused == "Original" }
    }

    /**
     * Turns this test's log lines under /files/vod/ into request paths, the text between "GET "
     * and " HTTP". For example, "GET /files/vod/1/trailer/deutsch/1080.wav HTTP/1.1" gives
     * /files/vod/1/trailer/deutsch/1080.wav.
     */
    private fun vodRequests() = stubs.log.drop(logStart).filter { "/files/vod/" in it }.map { it.substringAfter("GET ").substringBefore(" HTTP") }

    @Test
    fun startListShowsTheFirstPageAndPagesOnToTheNext() {
        val first = d.screen()
        // The first page holds Big Buck Bunny but not Metropolis, which the Weiter button's next
        // page brings.
        assertTrue(first.has("Big Buck Bunny") && !first.has("Metropolis"))
        pressUntil("down", "Weiter")
        d.press("center")
        val second = d.waitForText("Metropolis")
        assertFalse(second.toString(), second.has("Big Buck Bunny"))
    }

    @Test
    fun searchShowsTheMatchingTitlesOrTheEmptyState() {
        search("Sintel")
        val hits = d.waitFor { it.focused.orEmpty().startsWith("Sintel 2010") }
        assertTrue(hits.toString(), hits.has("Sintel 2010") && !hits.has("Spring 2019"))
        // exact = true stops only on the search field holding just "Sintel", not on a card
        // starting with Sintel. Six DEL presses then clear its six letters.
        pressUntil("up", "Sintel", exact = true)
        repeat(6) { d.press("DEL") }
        d.type("zzzz")
        d.press("enter")
        d.waitForText("Keine Treffer für diese Suche.")
    }

    @Test
    fun categoriesDialogFiltersAndSortsAsTheServerComputes() {
        topBar("Kategorien")
        pressUntil("down", "Filme")
        pressUntil("right", "Animation")
        pressUntil("down", "Komödie")
        d.press("center")
        d.press("right")
        d.press("right")
        pressUntil("up", "Titel")
        d.press("center")
        pressUntil("up", "Schließen")
        pressUntil("left", "Anwenden")
        d.press("center")
        d.idle()
        // Each card text is cut before its year (" 19" or " 20"); for example, "Sintel 2010 • …"
        // gives "Sintel".
        val titles = d.screen().texts.filter { it.contains(" • ") }.map { it.substringBefore(" 19").substringBefore(" 20") }
        // The first three titles, and the order of the whole page, check the title sort chosen in
        // the dialog.
        assertEquals(listOf("Ausgerechnet Wolkenkratzer!", "Big Buck Bunny", "Charade"), titles.take(3))
        assertEquals(titles.sortedBy { it.lowercase() }, titles)
    }

    @Test
    fun favouriteChipAddsToAndRemovesFromTheFavouritesList() {
        openArticle("Agent", "Agent 327")
        pressUntil("left", "Zu Favoriten hinzufügen")
        d.press("center")
        d.waitFor { it.focused == "Aus Favoriten entfernen" }
        d.press("back")
        // Back leaves the article, and the Start label shows the list again.
        d.waitForText("Start")
        topBar("Favoriten")
        assertTrue(d.waitForText("Agent 327").toString(), d.screen().has("Agent 327: Operation Barbershop 2017"))
        d.press("center")
        d.waitFor { it.focused == "Deutsch" }
        pressUntil("left", "Aus Favoriten entfernen")
        d.press("center")
        d.waitFor { it.focused == "Zu Favoriten hinzufügen" }
        d.press("back")
        d.idle()
        topBar("Favoriten")
        d.waitForText("Noch keine Favoriten gespeichert.")
    }

    @Test
    fun backFromAnArticleShowsTheListItWasOpenedFromAtItsCard() {
        search("Levy")
        d.waitFor { it.focused.orEmpty().startsWith("Agent 327") }
        d.press("right")
        d.press("center")
        d.waitFor { it.focused == "Deutsch" }
        d.press("back")
        val list = d.waitFor { it.focused.orEmpty().startsWith("Sintel 2010") }
        assertTrue(list.toString(), list.has("Suchen: Levy") && !list.has("Big Buck Bunny"))
    }

    @Test
    fun moviePlaysTheChosenStreamAndRecentlyWatchedResumesThere() {
        openArticle("Agent", "Agent 327")
        d.press("center")
        // 1080 takes focus first, so choosing 720 makes the saved quality differ from the first
        // entry.
        d.waitFor { it.focused == "1080" }
        pressUntil("down", "720")
        d.press("center")
        d.idle()
        // distinct() folds repeated requests for the same file into one.
        assertEquals(listOf("/files/vod/7/movie/deutsch/720.wav"), vodRequests().distinct())
        d.press("back")
        d.idle()
        topBar("Zuletzt gesehen")
        d.waitForText("Agent 327: Operation Barbershop 2017")
        d.press("center")
        d.waitFor { it.focused == "Deutsch" }
        d.press("center")
        // The saved quality takes the focus, and the stream is asked for from the saved position on.
        d.waitFor { it.focused == "720" }
        val before = stubs.log.size
        d.press("center")
        d.idle()
        // A 206 or 416 answer means the request carried a byte range, so playback resumed from a
        // saved position rather than from the start.
        assertTrue(stubs.log.drop(before).toString(), stubs.log.drop(before).any { "720.wav" in it && (" 206 " in it || " 416 " in it) })
    }

    @Test
    fun seriesPlaysTheChosenEpisodeAndMovesOnToTheNext() {
        openArticle("Testbild", "Testbild Stories")
        d.press("center")
        d.waitFor { it.focused == "720" }
        d.press("center")
        d.waitFor { it.focused == "Staffel 1" }
        d.press("center")
        d.waitFor { it.focused == "Folge 1" }
        pressUntil("down", "Folge 2")
        d.press("center")
        d.idle()
        // Field 4 of the path split on '/' is the episode part: "/files/vod/N/s1e2/…" splits into
        // "", files, vod, N, s1e2, and so on.
        val episodes = vodRequests().distinct().map { it.split('/')[4] }
        // Choosing episode 2 requests it and then each following episode, across the season
        // boundary into season 2.
        assertEquals(listOf("s1e2", "s1e3", "s2e1", "s2e2"), episodes)
    }

    @Test
    fun siteTrailerPlaysWithItsQualityAndKeepsNoProgress() {
        openArticle("Big Buck", "Big Buck Bunny")
        pressUntil("left", "Zu Favoriten hinzufügen")
        pressUntil("up", "Trailer")
        d.press("center")
        d.waitFor { it.focused == "1080" }
        d.press("center")
        d.idle()
        assertEquals(listOf("/files/vod/1/trailer/deutsch/1080.wav"), vodRequests().distinct())
        // A trailer adds nothing to the recently-watched storage.
        assertTrue(runBlocking { MediathekRecentStorage(d.activity).readEntries() }.isEmpty())
    }

    @Test
    fun relatedCardOpensThatArticle() {
        openArticle("Agent", "Agent 327")
        pressUntil("down", "Sintel Animation")
        d.press("center")
        // The related card's article is recognised by its description text.
        d.waitFor { it.texts.contains("Eine junge Frau sucht ihren verlorenen Drachen.") }
    }

    @Test
    fun articleWithoutTrailerListsYouTubeTrailersBestFirstAndPlaysTheChosenOne() {
        openArticle("Spring", "Spring")
        openTrailer()
        // Only texts starting with "Spring " are results, and the expected order puts the official
        // trailer first.
        val results = d.waitForText("Spring - offizieller Trailer Deutsch").texts.filter { it.startsWith("Spring ") }
        assertEquals(listOf("Spring (2019) - Official Trailer Blender Studio (stub)", "Spring - offizieller Trailer Deutsch Filmkanal (stub)"), results)
        // Left goes back to the first result; the list stays.
        listOf("right", "left").forEach(d::press)
        d.press("center")
        d.idle()
        // The trailer plays in a WebView found by walking the window's views. The shadow's last
        // loadDataWithBaseURL call shows that the page holds the chosen video id and uses the
        // server base as its base URL.
        val webView = findWebView(d.activity.window.decorView)!!
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertTrue(page.data, page.data.contains("SPRtrailr01"))
        assertEquals("${stubs.base}/", page.baseUrl)
        d.press("back")
        d.waitFor { it.focused.orEmpty().startsWith("Spring (2019)") }
        // A second search for the article is served from the cache.
        fun searches() = stubs.log.drop(logStart).count { "/youtube/v3/search" in it }
        val first = searches()
        d.press("back")
        d.waitFor { it.focused == "Original" }
        openTrailer()
        d.waitFor { it.focused.orEmpty().startsWith("Spring (2019)") }
        // The sleep gives a second search request time to reach the log if one were sent, so an
        // unchanged count of 1 shows the cache answered.
        Thread.sleep(300)
        assertEquals(listOf(1, 1), listOf(first, searches()))
    }

    private fun openTrailer() {
        pressUntil("left", "Zu Favoriten hinzufügen")
        pressUntil("up", "Trailer")
        d.press("center")
    }

    /**
     * Depth-first search: returns the view itself if it is a WebView, else the first match among a
     * group's children, else null.
     */
    private fun findWebView(view: android.view.View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }
}
