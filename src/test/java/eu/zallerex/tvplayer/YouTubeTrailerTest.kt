package eu.zallerex.tvplayer

import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class YouTubeTrailerTest {
    @get:Rule val stubs = Stubs()

    private val spring = MediathekPostDetail(6, 1, "spring", "Spring", "Spring", 2019, 0, 8, "", "", false, false)

    @Test
    fun searchListsTheMatchingTrailersBestFirstAndServesTheSecondSearchFromTheCache() = runBlocking {
        val repository = YouTubeTrailerRepository(RuntimeEnvironment.getApplication())
        val first = repository.searchTrailers(spring, Locale.GERMANY)
        // The German trailer wins on its audio language; trailers of other films do not match the title.
        assertEquals(listOf("SPRtrailrDE", "SPRtrailr01"), first.map { it.videoId })
        Thread.sleep(300)
        val searches = stubs.log.count { "/youtube/v3/search" in it }
        assertEquals(first, repository.searchTrailers(spring, Locale.GERMANY))
        Thread.sleep(300)
        assertEquals(1, searches)
        assertEquals(searches, stubs.log.count { "/youtube/v3/search" in it })
    }
}
