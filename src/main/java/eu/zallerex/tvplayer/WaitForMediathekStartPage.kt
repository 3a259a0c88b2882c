/*
 * Resets the Mediathek list state and requests start page 1, then polls every 40 ms until the list
 * state stops loading, waits 120 ms more and increments the focus counter.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun waitForMediathekStartPage(
    returnListState: MutableState<MediathekListUiState?>,
    returnFocusItemId: MutableState<Int?>,
    listScrollPosition: MutableIntState,
    scope: CoroutineScope,
    startupRepository: StartupRepository,
    focusReturnRequest: MutableIntState,
    contentRefreshInProgress: MutableState<Boolean>
) {
    try {
        returnListState.value = null
        returnFocusItemId.value = null
        listScrollPosition.intValue = 0
        requestMediathekStartPage(scope, startupRepository, 1)
        // There is no timeout here, so if loading never ends this suspends until cancelled, and
        // the finally still clears the refresh flag.
        while (AppState.mediathekListUiState.value.isLoading) {
            delay(40)
        }
        delay(120)
        focusReturnRequest.intValue += 1
    } finally {
        contentRefreshInProgress.value = false
    }
}
