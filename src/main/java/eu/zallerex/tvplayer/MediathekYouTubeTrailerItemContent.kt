/*
 * Draws one row of up to three YouTube trailer cards for a lazy list and wires up each card's
 * callbacks. The invoke composable reads row `index` from items, works out each card's flat
 * trailer index, and gives the card small remembered action objects. The actions share
 * focusRequesters, a map from focus key to requester, and resultsDelegate, the trailer list state
 * that the clear and remove actions change.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/**
 * Reports the card's flat trailer index as the selection when the card gains focus.
 */
private class SelectTrailerAction(
    private val onSelectedIndexChanged: (Int) -> Unit,
    private val trailerIndex: Int
) : () -> Unit {
    override operator fun invoke() {
        onSelectedIndexChanged(trailerIndex)
    }
}

/**
 * Looks up the requester stored under the key that mediathekYouTubeTrailerFocusTargetFor gives for
 * this column and index, then asks it for focus; if there is no entry, nothing happens.
 */
private class FocusTrailerAction(
    private val column: Int,
    private val trailerIndex: Int,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>
) : () -> Unit {
    override operator fun invoke() {
        focusRequesters[mediathekYouTubeTrailerFocusTargetFor(column, trailerIndex)]?.let {
            yodCancellableRequestFocus(it)
        }
    }
}

/**
 * Wired to the clear button: empties the whole trailer list, then focuses the key one below this
 * card's focus target, floored at 0. If that key is absent it falls back to the first registered
 * requester; with an empty map, focus is left alone.
 */
private class ResultsTrailerAction(
    private val trailerIndex: Int,
    private val column: Int,
    private val resultsDelegate: MutableState<List<YouTubeTrailerResult>>,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>
) : () -> Unit {
    override operator fun invoke() {
        val previous = mediathekYouTubeTrailerFocusTargetFor(column, trailerIndex) - 1
        val target = previous.coerceAtLeast(0)
        resultsDelegate.value = emptyList()
        focusRequesters[target]?.let { yodCancellableRequestFocus(it) }
            ?: focusRequesters.values.firstOrNull()?.let { yodCancellableRequestFocus(it) }
    }
}

/**
 * Wired to the D-pad left escape: focuses the requester one index before this card, so trailer 4
 * tries key 3, while trailer 0 targets key 0 itself.
 */
private class ClearTrailerAction(
    private val trailerIndex: Int,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>
) : () -> Unit {
    override operator fun invoke() {
        val target = (trailerIndex - 1).coerceAtLeast(0)
        focusRequesters[target]?.let { yodCancellableRequestFocus(it) }
    }
}

/**
 * Removes this card's trailer from the list state through mediathekYouTubeTrailerRemoveAt and
 * passes the requester map along.
 */
private class RemoveTrailerAction(
    private val trailerIndex: Int,
    private val resultsDelegate: MutableState<List<YouTubeTrailerResult>>,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>
) : () -> Unit {
    override operator fun invoke() {
        mediathekYouTubeTrailerRemoveAt(
            resultsDelegate = resultsDelegate,
            focusRequesters = focusRequesters,
            removeIndex = trailerIndex
        )
    }
}

/**
 * Hands the card's captured result and flat index to onPlay.
 */
private class PlayTrailerAction(
    private val onPlay: (YouTubeTrailerResult, Int) -> Unit,
    private val trailerIndex: Int,
    private val result: YouTubeTrailerResult
) : () -> Unit {
    override operator fun invoke() {
        onPlay(result, trailerIndex)
    }
}

/**
 * Built once per list and invoked for each lazy item; items must already be split into rows of at
 * most three to match the index math and the spacer count below.
 */
internal class MediathekYouTubeTrailerItemContent(
    private val items: List<List<YouTubeTrailerResult>>,
    private val onSelectedIndexChanged: (Int) -> Unit,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>,
    private val resultsDelegate: MutableState<List<YouTubeTrailerResult>>,
    private val onPlay: (YouTubeTrailerResult, Int) -> Unit,
    private val tvFocusVisibleDelegate: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller's item count must equal items.size.
        val trailers = items[index]

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            trailers.forEachIndexed { column, result ->
                // Rows hold three trailers each, so the flat index is row * 3 + column.
                val trailerIndex = index * 3 + column
                // For row 2, column 1, the flat index is 7, and every callback below is keyed on
                // it.
                MediathekYouTubeTrailerCard(
                    result = result,
                    modifier = Modifier.weight(1f),
                    focusRequester = mediathekYouTubeTrailerRequesterFor(focusRequesters, trailerIndex),
                    isFocusVisible = tvFocusVisibleDelegate.value,
                    onCardFocused = remember(onSelectedIndexChanged, trailerIndex) {
                        // remember keeps each action instance stable across recompositions and
                        // rebuilds it only when one of its keys changes.
                        SelectTrailerAction(onSelectedIndexChanged, trailerIndex)
                    },
                    onCardFocusRequested = remember(column, trailerIndex, focusRequesters) {
                        FocusTrailerAction(column, trailerIndex, focusRequesters)
                    },
                    onDpadLeftEscape = remember(trailerIndex, focusRequesters) {
                        ClearTrailerAction(trailerIndex, focusRequesters)
                    },
                    onClearPressed = remember(trailerIndex, column, resultsDelegate, focusRequesters) {
                        ResultsTrailerAction(trailerIndex, column, resultsDelegate, focusRequesters)
                    },
                    onRemovePressed = remember(trailerIndex, resultsDelegate, focusRequesters) {
                        RemoveTrailerAction(trailerIndex, resultsDelegate, focusRequesters)
                    },
                    onPlay = remember(trailerIndex, result, onPlay) {
                        PlayTrailerAction(onPlay, trailerIndex, result)
                    }
                )
            }
            // Fill the unused slots of a short row so the cards keep their width.
            repeat(3 - trailers.size) {
                // A row of two gets one spacer; a count of zero or less draws none.
                Spacer(
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
