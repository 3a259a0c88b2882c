/*
 * Waits 100 ms and then passes all of its root and entry focus state unchanged to
 * requestVisibleFocus. As a suspend function it must run inside a coroutine, and cancelling that
 * coroutine during the wait skips the focus request entirely.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun requestFocusAfterDelay(
    scope: CoroutineScope,
    tvFocusVisible: MutableState<Boolean>,
    currentRoot: MutableState<FileManagerStorageRoot?>,
    storageRoots: MutableState<List<FileManagerStorageRoot>>,
    lastFocusedRootId: MutableState<String?>,
    rootFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    entries: MutableState<List<FileManagerEntry>>,
    lastFocusedEntryPath: MutableState<String?>,
    entryFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    backFocusRequester: FocusRequester
) {
    // delay suspends instead of blocking, so the calling thread stays free during the pause.
    delay(100L)
    requestVisibleFocus(
        scope,
        tvFocusVisible,
        currentRoot,
        storageRoots,
        lastFocusedRootId,
        rootFocusRequesters,
        entries,
        lastFocusedEntryPath,
        entryFocusRequesters,
        backFocusRequester
    )
}
