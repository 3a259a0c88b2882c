/*
 * Moves focus one row down in a three-column trailer grid by jumping three indices ahead,
 * returning false when no card exists there.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class TrailerFocusDown(
    private val index: Int,
    private val results: MutableState<List<YouTubeTrailerResult>>,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // For example, index 4 targets 7, but with 6 results lastIndex is 5, so focus stays put.
        val targetIndex = index + 3
        if (targetIndex > results.value.lastIndex) return false
        trailerRequesterFor(focusRequesters, targetIndex).requestFocus()
        return true
    }
}
