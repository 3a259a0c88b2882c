/*
 * Moves focus one row up in the three-column trailer grid by stepping back three indices,
 * returning false on the first row.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class TrailerFocusUp(
    private val index: Int,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // For example, index 1 gives -2, so cards in the top row do not move up.
        val targetIndex = index - 3
        if (targetIndex < 0) return false
        trailerRequesterFor(focusRequesters, targetIndex).requestFocus()
        return true
    }
}
