/*
 * Helpers for the file manager screen that only mutate Compose state. Pointer input turns off
 * keyboard navigation and later refocuses the root. Opening a directory pushes the previous path
 * and scroll position onto a history list, then resets focus, selection and pending scroll, and
 * bumps a load token.
 */
package eu.zallerex.tvplayer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun handlePointerInput(
    scope: CoroutineScope,
    keyboardNavigationActive: MutableState<Boolean>,
    rootFocusRequester: FocusRequester
) {
    keyboardNavigationActive.value = false
    scope.launch {
        // Refocusing waits 120 ms, and any exception from requestFocus is swallowed.
        delay(120)
        runCatching { rootFocusRequester.requestFocus() }
    }
}

private fun openDirectory(
    directoryHistory: SnapshotStateList<FileManagerDirectorySnapshot>,
    listState: LazyListState,
    currentPath: MutableState<String>,
    lastFocusedEntryPath: MutableState<String?>,
    selectedEntryPath: MutableState<String?>,
    pendingScrollIndex: MutableIntState,
    pendingScrollOffset: MutableIntState,
    directoryLoadToken: MutableIntState,
    entry: FileManagerEntry
) {
    // Entries that are not directories are ignored, leaving history and state untouched.
    if (!entry.isDirectory) return
    // Remember where we came from so going back can restore the scroll position.
    directoryHistory.add(
        FileManagerDirectorySnapshot(
            currentPath.value,
            entry.absolutePath,
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset
        )
    )
    currentPath.value = entry.absolutePath
    lastFocusedEntryPath.value = null
    selectedEntryPath.value = null
    // The new directory is scrolled to its top.
    pendingScrollIndex.intValue = 0
    pendingScrollOffset.intValue = 0
    // The token changes on every open, even for a path opened before, so anything keyed on it sees
    // a change.
    directoryLoadToken.intValue = directoryLoadToken.intValue + 1
}
