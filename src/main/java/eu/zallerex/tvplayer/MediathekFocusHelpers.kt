package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Requesters are created on first use, so a row can ask for a neighbour before it has composed.
internal fun relatedRequester(requesters: MutableMap<Int, FocusRequester>, id: Int): FocusRequester =
    requesters.getOrPut(id) { FocusRequester() }

internal fun translationRequester(requesters: MutableMap<String, FocusRequester>, title: String): FocusRequester =
    requesters.getOrPut(title) { FocusRequester() }

internal fun trailerRequesterFor(requesters: MutableMap<Int, FocusRequester>, index: Int): FocusRequester =
    requesters.getOrPut(index) { FocusRequester() }

internal fun mediathekYouTubeTrailerRequesterFor(requesters: MutableMap<Int, FocusRequester>, index: Int): FocusRequester =
    trailerRequesterFor(requesters, index)

// The trailer grid keys its requesters by the flat result index (row * 3 + column).
internal fun mediathekYouTubeTrailerFocusTargetFor(column: Int, trailerIndex: Int): Int = trailerIndex

// A requester that is not attached yet throws; the request is then dropped.
internal fun scopeRequestFocus(requester: FocusRequester) {
    runCatching { requester.requestFocus() }
}

internal fun yodCancellableRequestFocus(requester: FocusRequester) = scopeRequestFocus(requester)

internal fun mediathekYouTubeTrailerRemoveAt(
    resultsDelegate: MutableState<List<YouTubeTrailerResult>>,
    focusRequesters: SnapshotStateMap<Int, FocusRequester>,
    removeIndex: Int,
) {
    val results = resultsDelegate.value
    if (removeIndex !in results.indices) return
    resultsDelegate.value = results.filterIndexed { index, _ -> index != removeIndex }
    // Cards take their requester by index, so only the last key loses its card.
    focusRequesters.remove(results.lastIndex)
    focusRequesters[removeIndex.coerceAtMost(results.lastIndex - 1)]?.let(::scopeRequestFocus)
}

internal fun isMediathekArticleConfirmKey(key: Key): Boolean =
    key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter

// List cards are keyed by the item id as text.
internal fun requestFirstItemFocus(
    listState: MediathekListUiState,
    itemFocusRequesters: SnapshotStateMap<String, FocusRequester>,
): Boolean {
    val first = listState.items.firstOrNull() ?: return false
    val requester = itemFocusRequesters[first.id.toString()] ?: return false
    return runCatching { requester.requestFocus() }.isSuccess
}

internal fun setMediathekCategoriesDialogFocusVisible(tvFocusVisible: MutableState<Boolean>, visible: Boolean) {
    tvFocusVisible.value = visible
}

internal fun isSelected(selectedOptions: SnapshotStateMap<String, Boolean>, option: MediathekFilterDialogOption): Boolean =
    selectedOptions[option.focusKey] == true

internal fun toggleOption(selectedOptions: SnapshotStateMap<String, Boolean>, option: MediathekFilterDialogOption) {
    selectedOptions[option.focusKey] = !isSelected(selectedOptions, option)
}

// Shows the player overlay and restarts its auto-hide timer, which is keyed on the interaction id.
internal fun restartOverlayTimer(
    hiddenSeekDirection: MutableIntState,
    overlayVisible: MutableState<Boolean>,
    overlayInteractionId: MutableIntState,
) {
    hiddenSeekDirection.intValue = 0
    overlayVisible.value = true
    overlayInteractionId.intValue += 1
}

// The Mediathek screens take Back themselves, on key-down as TrailerBrowserKeyHandler does.
internal fun mediathekBackKeyHandler(onBack: () -> Unit): (KeyEvent) -> Boolean = { event ->
    if (event.key == Key.Back && event.type == KeyEventType.KeyDown) onBack()
    event.key == Key.Back
}
