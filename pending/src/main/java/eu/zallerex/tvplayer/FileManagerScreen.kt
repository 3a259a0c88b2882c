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

// Uses the all-files access screen on Android 11+, the runtime read permission below that.
private fun requestStorageAccess(
    repository: FileManagerRepository,
    manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    readStoragePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    storageAccessRequested: MutableState<Boolean>
) {
    // Set before branching, so it stays true even when no permission screen can be shown.
    storageAccessRequested.value = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val intent = repository.storagePermissionIntent()
        if (intent != null) {
            AppState.markExternalFileManagerLaunch()
            manageStorageLauncher.launch(intent)
        } else {
            Toast.makeText(
                context,
                R.string.file_manager_storage_permission_unavailable,
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        readStoragePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}

// Moves focus to the last focused root or entry (or the first one), falling back to the back button.
private fun requestVisibleFocus(
    scope: CoroutineScope,
    keyboardNavigationActive: MutableState<Boolean>,
    currentRoot: MutableState<FileManagerStorageRoot?>,
    storageRoots: MutableState<List<FileManagerStorageRoot>>,
    lastFocusedRootId: MutableState<String?>,
    rootFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    entries: MutableState<List<FileManagerEntry>>,
    lastFocusedEntryPath: MutableState<String?>,
    entryFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    backFocusRequester: FocusRequester
) {
    keyboardNavigationActive.value = true
    scope.launch {
        // Waits briefly before focusing, because requesting focus on a requester not yet attached
        // to a composable throws. runCatching turns that into a fallback.
        delay(50)
        val root = currentRoot.value
        if (root == null) {
            // When no root was focused before, nothing matches the null id, so the first root is
            // used.
            val targetRoot = storageRoots.value.firstOrNull { it.id == lastFocusedRootId.value }
                ?: storageRoots.value.firstOrNull()
            if (targetRoot != null) {
                // A requester created here is attached to nothing, so its request fails and focus
                // falls through to the back button.
                val requester = rootFocusRequesters.getOrPut(targetRoot.id) { FocusRequester() }
                // Stops only on success. An empty root list or a failed request ends at the back
                // button.
                if (runCatching { requester.requestFocus() }.isSuccess) return@launch
            }
        } else if (entries.value.isNotEmpty()) {
            // A last path missing from the reloaded entries falls back to the first entry.
            val targetEntry = entries.value.firstOrNull { it.absolutePath == lastFocusedEntryPath.value }
                ?: entries.value.firstOrNull()
            if (targetEntry != null) {
                val requester = entryFocusRequesters.getOrPut(targetEntry.absolutePath) { FocusRequester() }
                if (runCatching { requester.requestFocus() }.isSuccess) return@launch
            }
        }
        runCatching { backFocusRequester.requestFocus() }
    }
}

private fun handlePointerInput(
    scope: CoroutineScope,
    keyboardNavigationActive: MutableState<Boolean>,
    rootFocusRequester: FocusRequester
) {
    // Pointer use leaves keyboard mode. Focus moves back to the root after a short pause.
    keyboardNavigationActive.value = false
    scope.launch {
        delay(120)
        runCatching { rootFocusRequester.requestFocus() }
    }
}

private fun openRoot(
    directoryHistory: SnapshotStateList<FileManagerDirectorySnapshot>,
    currentRoot: MutableState<FileManagerStorageRoot?>,
    currentPath: MutableState<String>,
    lastFocusedRootId: MutableState<String?>,
    lastFocusedEntryPath: MutableState<String?>,
    selectedEntryPath: MutableState<String?>,
    pendingScrollIndex: MutableIntState,
    pendingScrollOffset: MutableIntState,
    directoryLoadToken: MutableIntState,
    root: FileManagerStorageRoot
) {
    currentRoot.value = root
    currentPath.value = root.absolutePath
    // A new root starts a fresh history, so going back cannot return to directories of another
    // root.
    directoryHistory.clear()
    lastFocusedRootId.value = root.id
    lastFocusedEntryPath.value = null
    selectedEntryPath.value = null
    pendingScrollIndex.intValue = 0
    pendingScrollOffset.intValue = 0
    // Bumping the token triggers a reload of the directory entries.
    directoryLoadToken.intValue = directoryLoadToken.intValue + 1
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
    // Files are ignored. Only directories are opened and pushed onto the history.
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
    // The new directory starts at the top. The previous position lives in the snapshot pushed
    // above.
    pendingScrollIndex.intValue = 0
    pendingScrollOffset.intValue = 0
    directoryLoadToken.intValue = directoryLoadToken.intValue + 1
}
