/*
 * Moves focus to the previous card in the same grid row, returning false at the first column
 * instead of wrapping to the row above.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

private class TrailerFocusLeft(
    private val columnIndex: Int,
    private val index: Int,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (columnIndex <= 0) return false
        // Because columnIndex is above 0, index - 1 lies in the same row.
        trailerRequesterFor(focusRequesters, index - 1).requestFocus()
        return true
    }
}
