/*
 * Starts a Mediathek list load in one of two modes and writes the outcome into AppState. Each
 * function first marks the list as loading in AppState on the caller's thread, then launches a
 * coroutine on the given scope that asks StartupRepository for the page. The three load results
 * map onto three AppState calls: Success stores the page, Failed flags the list, and Skipped
 * clears that mode's state.
 */
package eu.zallerex.tvplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads a search page (`get_mediathek_search`) into [AppState]; a blank text searches nothing. */
internal fun requestMediathekSearchPage(scope: CoroutineScope, startupRepository: StartupRepository, value: String, page: Int) {
    // Returns before anything is marked as loading, so a blank text leaves the current list and
    // its loading flag as they were.
    if (value.isBlank()) return
    AppState.markMediathekListLoading(MediathekListMode.SEARCH, searchValue = value)
    scope.launch {
        when (val result = startupRepository.searchMediathekPage(value, page)) {
            is StartupRepository.MediathekPageLoadResult.Success ->
                AppState.setMediathekSearchPage(value, result.items, result.page, result.hasNextPage)
            StartupRepository.MediathekPageLoadResult.Failed -> AppState.markMediathekListLoadFailed()
            // A skipped search clears the search state instead of raising a failure.
            StartupRepository.MediathekPageLoadResult.Skipped -> AppState.clearMediathekSearchState()
        }
    }
}

/** Loads a filtered and sorted page (`get_mediathek_data`) into [AppState]. */
internal fun requestMediathekFilteredPage(
    scope: CoroutineScope,
    startupRepository: StartupRepository,
    value: String,
    orderBy: String,
    orderArt: String,
    page: Int,
) {
    // There is no blank check here: an empty value still marks FILTER loading and requests a page.
    AppState.markMediathekListLoading(MediathekListMode.FILTER, filterValue = value, orderBy = orderBy, orderArt = orderArt)
    scope.launch {
        when (val result = startupRepository.loadMediathekFilteredPage(value, page, orderBy, orderArt)) {
            is StartupRepository.MediathekPageLoadResult.Success ->
                AppState.setMediathekFilteredPage(value, result.items, result.page, result.hasNextPage, orderBy, orderArt)
            StartupRepository.MediathekPageLoadResult.Failed -> AppState.markMediathekListLoadFailed()
            StartupRepository.MediathekPageLoadResult.Skipped -> AppState.clearMediathekAppliedFilterState()
        }
    }
}
