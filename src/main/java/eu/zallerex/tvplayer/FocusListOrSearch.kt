/*
 * Waits briefly, then hands focus to the list's first item or, if that call returns false, to the
 * search field.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusListOrSearch(
    listState: MediathekListUiState,
    itemFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    searchFocusRequester: FocusRequester,
) {
    delay(80)
    if (!requestFirstItemFocus(listState, itemFocusRequesters)) {
        // runCatching swallows any failure from requestFocus.
        runCatching { searchFocusRequester.requestFocus() }
    }
}
