/*
 * Moves focus to the next card in the same row of a three-column trailer grid, returning false at
 * a row end or at the last result.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class TrailerFocusRight(
    private val index: Int,
    private val columnIndex: Int,
    private val results: MutableState<List<YouTubeTrailerResult>>,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Column 2 is the last one in a row of three
        if (index >= results.value.lastIndex || columnIndex >= 2) return false
        // Both checks are needed because the last row may be partly filled. For example, with 5
        // results, index 4 is the last result even though its column is below 2.
        trailerRequesterFor(focusRequesters, index + 1).requestFocus()
        return true
    }
}
