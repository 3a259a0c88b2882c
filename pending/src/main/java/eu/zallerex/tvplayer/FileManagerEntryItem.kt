/*
 * Renders one row of a lazy file list. For the entry at the given index, it finds or creates a
 * focus requester and reads the shared TV focus flag. It then passes the entry to
 * FileManagerEntryRow together with focus, key and click handlers built from the shared state this
 * class holds. Those handlers receive the mutable directory, history, pending-scroll and playlist
 * state, so an event on one row can change what the whole list shows.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FileManagerEntryItem(
    private val items: List<FileManagerEntry>,
    private val entryFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val tvFocusVisible: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val lastFocusedEntryPath: MutableState<String?>,
    private val listState: LazyListState,
    private val backFocusRequester: FocusRequester,
    private val entries: MutableState<List<FileManagerEntry>>,
    private val repository: FileManagerRepository,
    private val context: Context,
    private val directoryHistory: SnapshotStateList<String>,
    private val currentDirectoryPath: MutableState<String?>,
    private val pendingFocusPath: MutableState<String?>,
    private val pendingListIndex: MutableIntState,
    private val pendingListOffset: MutableIntState,
    private val refreshRequest: MutableIntState,
    private val videoPlaylist: MutableState<List<FileManagerEntry>>,
    private val pendingApkEntry: MutableState<FileManagerEntry?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index points into the fixed items list given at construction, not into the entries
        // state, and an out-of-range index throws from List.get.
        val entry = items[index]
        // Keeps one FocusRequester per absolute path in the shared map, so it survives
        // recomposition and the same map reaches the up and down handlers; entries with the same
        // path share one requester.
        val focusRequester = entryFocusRequesters.getOrPut(entry.absolutePath) { FocusRequester() }
        // Reading the flag through the delegate makes this item recompose whenever TV focus
        // visibility toggles.
        val tvFocusIsVisible by tvFocusVisible
        FileManagerEntryRow(
            entry = entry,
            focusRequester = focusRequester,
            focusVisible = tvFocusIsVisible,
            onFocused = EntryFocusAction(entry, coroutineScope, lastFocusedEntryPath, listState, index),
            onUpKey = remember(index, scope) {
                // The up, down and left handlers are remembered by index and scope, so they are
                // rebuilt only when those change, while the focus and click actions are created
                // anew on every recomposition.
                EntryUpKeyAction(index, scope, backFocusRequester, entries, entryFocusRequesters)
            },
            onDownKey = remember(index, scope) {
                EntryDownKeyAction(index, entries, entryFocusRequesters, scope)
            },
            onDpadLeft = remember(scope) { EntryBackKeyAction(scope, backFocusRequester) },
            onClick = EntryClickAction(
                entry,
                repository,
                context,
                lastFocusedEntryPath,
                directoryHistory,
                listState,
                currentDirectoryPath,
                pendingFocusPath,
                pendingListIndex,
                pendingListOffset,
                refreshRequest,
                entries,
                videoPlaylist,
                pendingApkEntry
            )
        )
    }
}
