/*
 * Reloads Mediathek favorites from storage into app state, resets the list position and sets the
 * focus target to the first entry, then requests focus return after a short pause; the finally
 * clears the refresh flag after success, failure or cancellation.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun reloadMediathekFavorites(
    storage: MediathekFavoriteStorage,
    returnListState: MutableState<MediathekListUiState?>,
    returnFocusItemId: MutableState<Int?>,
    listScrollPosition: MutableIntState,
    focusReturnRequest: MutableIntState,
    contentRefreshInProgress: MutableState<Boolean>
) {
    try {
        val cached = storage.readEntries().map { it.toMediathekItem() }
        returnListState.value = null
        returnFocusItemId.value = cached.firstOrNull()?.id
        listScrollPosition.intValue = 0
        AppState.setMediathekFavoriteItems(cached)
        delay(80)
        focusReturnRequest.intValue += 1
    } finally {
        contentRefreshInProgress.value = false
    }
}
