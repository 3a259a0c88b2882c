/*
 * Does the same reload as for favorites but for recent Mediathek items: cached entries go into app
 * state with focus on the first item, no focus return is requested, and the refresh flag ends
 * false in every case.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun reloadMediathekRecent(
    storage: MediathekRecentStorage,
    returnFocusItemId: MutableState<Int?>,
    listScrollPosition: MutableIntState,
    contentRefreshInProgress: MutableState<Boolean>
) {
    try {
        val cached = storage.readEntries().map { it.toMediathekItem() }
        returnFocusItemId.value = cached.firstOrNull()?.id
        listScrollPosition.intValue = 0
        AppState.setMediathekRecentItems(cached)
        delay(80)
    } finally {
        contentRefreshInProgress.value = false
    }
}
