package eu.zallerex.tvplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads one page of the Mediathek start list into [AppState]; the list is marked loading at once. */
internal fun requestMediathekStartPage(scope: CoroutineScope, startupRepository: StartupRepository, page: Int) {
    AppState.markMediathekListLoading(MediathekListMode.START)
    scope.launch {
        when (val result = startupRepository.loadMediathekStartPage(page)) {
            is StartupRepository.MediathekPageLoadResult.Success ->
                AppState.setMediathekStartPage(result.items, result.page, result.hasNextPage)
            else -> AppState.markMediathekListLoadFailed()
        }
    }
}

/** Loads the Mediathek filter options into [AppState]. */
internal fun appRootRequestMediathekFilterData(scope: CoroutineScope, startupRepository: StartupRepository) {
    AppState.markMediathekFilterLoading()
    scope.launch {
        when (val result = startupRepository.loadMediathekFilterData()) {
            is StartupRepository.MediathekFilterLoadResult.Success -> AppState.setMediathekFilterData(result.filterData)
            StartupRepository.MediathekFilterLoadResult.Failed -> AppState.markMediathekFilterLoadFailed()
            StartupRepository.MediathekFilterLoadResult.Skipped -> AppState.clearMediathekFilterState()
        }
    }
}

/** Loads a search page (`get_mediathek_search`) into [AppState]; a blank text searches nothing. */
internal fun requestMediathekSearchPage(scope: CoroutineScope, startupRepository: StartupRepository, value: String, page: Int) {
    if (value.isBlank()) return
    AppState.markMediathekListLoading(MediathekListMode.SEARCH, searchValue = value)
    scope.launch {
        when (val result = startupRepository.searchMediathekPage(value, page)) {
            is StartupRepository.MediathekPageLoadResult.Success ->
                AppState.setMediathekSearchPage(value, result.items, result.page, result.hasNextPage)
            StartupRepository.MediathekPageLoadResult.Failed -> AppState.markMediathekListLoadFailed()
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
