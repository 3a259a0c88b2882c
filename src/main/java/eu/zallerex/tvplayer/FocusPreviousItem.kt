/*
 * Moves focus to the entry before the given index, or to the back button when starting from the
 * first row.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal class FocusPreviousItem(
    private val index: Int,
    private val backFocusRequester: FocusRequester,
    private val entries: MutableState<List<FileManagerEntry>>,
    private val entryFocusRequesters: SnapshotStateMap<String, FocusRequester>,
) : () -> Boolean {
    override operator fun invoke(): Boolean {
        // An index of 0 or below has no previous entry, so focus moves up to the back button
        // instead.
        if (index <= 0) {
            return runCatching { backFocusRequester.requestFocus() }.isSuccess
        }
        // Returns false if entries has shrunk so that index - 1 no longer exists.
        val targetEntry = entries.value.getOrNull(index - 1) ?: return false
        // For example, index 3 targets entries[2]. The result is false when that path has no
        // requester or when requestFocus throws.
        return entryFocusRequesters[targetEntry.absolutePath]
            ?.let { requester -> runCatching { requester.requestFocus() }.isSuccess }
            ?: false
    }
}
