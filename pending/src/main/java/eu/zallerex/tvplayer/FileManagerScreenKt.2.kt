/*
 * Handles back navigation, opening a chosen entry and moving focus to the first item on a
 * file-manager screen, where all screen state is held in Compose state objects that the caller
 * passes in. Back moves through three cases. With no root open it opens the drawer. With saved
 * directory snapshots it pops the newest one. With neither it closes the root and clears the
 * listing. Opening an entry first records it as last focused, then branches on its type:
 * directories, a video playlist, or repository calls that show a toast when they return false.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The null-root check comes first, so the drawer opens whenever no root is open, even if history
 * still holds snapshots. With history [A, B], the first back restores B, the second restores A,
 * and the third leaves the root.
 */
internal fun navigateBack(
    onOpenDrawer: () -> Unit,
    directoryHistory: SnapshotStateList<FileManagerDirectorySnapshot>,
    scope: CoroutineScope,
    currentRoot: MutableState<FileManagerStorageRoot?>,
    currentDirectoryPath: MutableState<String>,
    lastFocusedEntryPath: MutableState<String?>,
    pendingFocusPath: MutableState<String?>,
    pendingListIndex: MutableIntState,
    pendingListOffset: MutableIntState,
    refreshRequest: MutableIntState,
    lastFocusedRootId: MutableState<String?>,
    entries: MutableState<List<FileManagerEntry>>,
    loadFailed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    rootFocusRequesters: SnapshotStateMap<String, FocusRequester>
) {
    val root = currentRoot.value
    if (root == null) {
        onOpenDrawer()
    } else if (directoryHistory.isNotEmpty()) {
        // Go back one directory and restore its scroll position and focus
        val snapshot = directoryHistory.removeAt(directoryHistory.lastIndex)
        currentDirectoryPath.value = snapshot.directoryPath
        lastFocusedEntryPath.value = snapshot.focusedEntryPath
        // The pending focus path and scroll values are all written before refreshRequest changes.
        // Anything that reacts to the counter therefore finds them already set.
        pendingFocusPath.value = snapshot.focusedEntryPath
        pendingListIndex.intValue = snapshot.firstVisibleItemIndex
        pendingListOffset.intValue = snapshot.firstVisibleItemScrollOffset
        // Incrementing the counter, rather than assigning a fixed value, makes its value change on
        // every back step.
        refreshRequest.intValue = refreshRequest.intValue + 1
    } else {
        // Leave the storage root and return to the root list
        lastFocusedRootId.value = root.id
        currentRoot.value = null
        // Clearing the entries and both flags means no listing, error or loading state from the
        // closed root carries over to the root list.
        currentDirectoryPath.value = ""
        entries.value = emptyList()
        loadFailed.value = false
        loading.value = false
        scope.launch {
            // Focus the root that was left once the root list is shown again
            delay(60L)
            // The local root is used for the lookup because currentRoot is already null here. A
            // missing requester skips the focus request, and runCatching absorbs any exception
            // requestFocus throws.
            rootFocusRequesters[root.id]?.let { requester ->
                runCatching { requester.requestFocus() }
            }
        }
    }
}

internal fun openEntry(
    repository: FileManagerRepository,
    context: Context,
    lastFocusedEntryPath: MutableState<String?>,
    directoryHistory: SnapshotStateList<FileManagerDirectorySnapshot>,
    listState: LazyListState,
    currentDirectoryPath: MutableState<String>,
    pendingFocusPath: MutableState<String?>,
    pendingListIndex: MutableIntState,
    pendingListOffset: MutableIntState,
    refreshRequest: MutableIntState,
    entries: MutableState<List<FileManagerEntry>>,
    videoPlaylist: MutableState<FileManagerVideoPlaylist?>,
    pendingApkEntry: MutableState<FileManagerEntry?>,
    entry: FileManagerEntry
) {
    // The path is recorded for every entry type, including files handed to other apps.
    lastFocusedEntryPath.value = entry.absolutePath
    when (entry.type) {
        FileManagerEntryType.DIRECTORY -> openDirectory(
            directoryHistory,
            listState,
            currentDirectoryPath,
            lastFocusedEntryPath,
            pendingFocusPath,
            pendingListIndex,
            pendingListOffset,
            refreshRequest,
            entry
        )
        FileManagerEntryType.VIDEO -> {
            // Play all videos of the directory, starting at the chosen one
            val videos = entries.value.filter { it.type == FileManagerEntryType.VIDEO }
            val index = videos.indexOfFirst { it.absolutePath == entry.absolutePath }
            // The index is -1 when the chosen entry is not in the current listing, and then no
            // playlist is set.
            if (videos.isNotEmpty() && index >= 0) {
                videoPlaylist.value = FileManagerVideoPlaylist(videos, index)
            }
        }
        FileManagerEntryType.APK -> {
            if (!repository.hasPackageInstallAccess()) {
                pendingApkEntry.value = entry
            } else if (!repository.openApk(entry)) {
                // Without install access the entry is only stored in pendingApkEntry. With access,
                // openApk is called, and a false result shows the no-installer toast.
                Toast.makeText(context, R.string.file_manager_no_installer, Toast.LENGTH_LONG).show()
            }
        }
        FileManagerEntryType.IMAGE -> {
            // The repository's boolean result decides whether the no-viewer toast is shown.
            if (!repository.openImage(entry)) {
                Toast.makeText(context, R.string.file_manager_no_image_viewer, Toast.LENGTH_LONG).show()
            }
        }
        FileManagerEntryType.OTHER -> {
            if (!repository.openOtherFile(entry)) {
                Toast.makeText(context, R.string.file_manager_no_matching_app, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * Forwards every argument unchanged, in the same order, to navigateBack.
 */
internal fun onFileManagerBack(
    onOpenDrawer: () -> Unit,
    directoryHistory: SnapshotStateList<FileManagerDirectorySnapshot>,
    scope: CoroutineScope,
    currentRoot: MutableState<FileManagerStorageRoot?>,
    currentDirectoryPath: MutableState<String>,
    lastFocusedEntryPath: MutableState<String?>,
    pendingFocusPath: MutableState<String?>,
    pendingListIndex: MutableIntState,
    pendingListOffset: MutableIntState,
    refreshRequest: MutableIntState,
    lastFocusedRootId: MutableState<String?>,
    entries: MutableState<List<FileManagerEntry>>,
    loadFailed: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    rootFocusRequesters: SnapshotStateMap<String, FocusRequester>
) {
    navigateBack(
        onOpenDrawer,
        directoryHistory,
        scope,
        currentRoot,
        currentDirectoryPath,
        lastFocusedEntryPath,
        pendingFocusPath,
        pendingListIndex,
        pendingListOffset,
        refreshRequest,
        lastFocusedRootId,
        entries,
        loadFailed,
        loading,
        rootFocusRequesters
    )
}

// Focuses the first storage root, or the first entry when a root is open; true if focus was requested
internal fun focusFirstItem(
    root: FileManagerStorageRoot?,
    storageRoots: MutableState<List<FileManagerStorageRoot>>,
    rootFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    entries: MutableState<List<FileManagerEntry>>,
    entryFocusRequesters: SnapshotStateMap<String, FocusRequester>
): Boolean {
    // A null root means the root list is showing, so the first storage root is the target.
    // Otherwise the target is the first directory entry.
    if (root == null) {
        val firstRoot = storageRoots.value.firstOrNull()
        if (firstRoot != null) {
            // getOrPut registers a new requester when none exists yet. If that requester is not
            // attached to any node, the runCatching below treats the failure as no focus.
            val requester = rootFocusRequesters.getOrPut(firstRoot.id) { FocusRequester() }
            if (runCatching { requester.requestFocus() }.isSuccess) {
                return true
            }
        }
    } else {
        val firstEntry = entries.value.firstOrNull()
        if (firstEntry != null) {
            val requester = entryFocusRequesters.getOrPut(firstEntry.absolutePath) { FocusRequester() }
            if (runCatching { requester.requestFocus() }.isSuccess) {
                return true
            }
        }
    }
    // Reached when the target list is empty or the focus request failed. The second item is never
    // tried.
    return false
}
