/*
 * Click handler for one file manager row. It records the row's absolute path as the last focused
 * entry, then scrolls the list so the row's index is in view.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FileManagerEntryClick(
    private val entry: FileManagerEntry,
    private val scope: CoroutineScope,
    private val lastFocusedEntryPath: MutableState<String>,
    private val listState: LazyListState,
    private val index: Int,
) : () -> Unit {
    override operator fun invoke() {
        setLastFocusedEntryPath(lastFocusedEntryPath, entry.absolutePath)
        // animateScrollToItem suspends, so it runs in a launched coroutine and invoke returns
        // before the scroll finishes.
        scope.launch {
            listState.animateScrollToItem(index = index)
        }
    }
}
