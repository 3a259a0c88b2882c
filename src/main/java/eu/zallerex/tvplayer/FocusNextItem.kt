/*
 * Moves focus to the entry after the given index, finding its FocusRequester by that entry's
 * absolute path.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal class FocusNextItem(
    private val index: Int,
    private val entries: MutableState<List<FileManagerEntry>>,
    private val entryFocusRequesters: SnapshotStateMap<String, FocusRequester>,
) : () -> Boolean {
    /**
     * Reads entries when called and returns false if index is the last row, if the next entry has
     * no registered requester, or if requestFocus throws.
     */
    override operator fun invoke(): Boolean = entries.value.getOrNull(index + 1)
        ?.let { nextEntry ->
            entryFocusRequesters[nextEntry.absolutePath]
                ?.let { requester -> runCatching { requester.requestFocus() }.isSuccess }
        }
        ?: false
}
