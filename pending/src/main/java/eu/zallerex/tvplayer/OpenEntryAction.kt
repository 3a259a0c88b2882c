/*
 * Binds one file manager entry to the repository, the context, the list state and the screen's
 * state holders, producing a function object that takes no arguments and opens that entry through
 * openEntry.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The state holders are kept by reference, so openEntry receives the live objects and sees the
 * values current when the action runs, not when it was built. The entry is fixed at construction,
 * so every invocation opens the same entry.
 */
internal class OpenEntryAction(
    private val entry: FileManagerEntry,
    private val repository: FileManagerRepository,
    private val context: Context,
    private val lastFocusedEntryPath: MutableState<String>,
    private val directoryHistory: SnapshotStateList<FileManagerDirectorySnapshot>,
    private val listState: LazyListState,
    private val currentDirectoryPath: MutableState<String>,
    private val pendingFocusPath: MutableState<String>,
    private val pendingListIndex: MutableIntState,
    private val pendingListOffset: MutableIntState,
    private val refreshRequest: MutableIntState,
    private val entries: MutableState<List<FileManagerEntry>>,
    private val videoPlaylist: MutableState<FileManagerVideoPlaylist>,
    private val pendingApkEntry: MutableState<FileManagerEntry?>,
) : () -> Unit {
    override operator fun invoke() {
        // Named arguments keep the many MutableState and MutableIntState parameters, several of
        // them the same type, from being passed in the wrong slots.
        openEntry(
            entry = entry,
            repository = repository,
            context = context,
            lastFocusedEntryPath = lastFocusedEntryPath,
            directoryHistory = directoryHistory,
            listState = listState,
            currentDirectoryPath = currentDirectoryPath,
            pendingFocusPath = pendingFocusPath,
            pendingListIndex = pendingListIndex,
            pendingListOffset = pendingListOffset,
            refreshRequest = refreshRequest,
            entries = entries,
            videoPlaylist = videoPlaylist,
            pendingApkEntry = pendingApkEntry,
        )
    }
}
