/*
 * Bundles fileManagerScreenCallback12 with the file manager screen's navigation, list, loading and
 * focus state into a function object that takes no arguments, so callers can pass it where a () ->
 * Unit is expected.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state objects themselves rather than their values. Each invocation therefore works on
 * whatever those objects hold at call time, shared with every other holder of the same objects.
 */
class FileManagerScreenLambda12(
    private val onBack: () -> Unit,
    private val directoryHistory: SnapshotStateList<FileManagerDirectorySnapshot>,
    private val scope: CoroutineScope,
    private val currentDirectoryPath: MutableState<String>,
    private val pendingFocusPath: MutableState<String>,
    private val lastFocusedEntryPath: MutableState<String>,
    private val entries: MutableState<List<FileManagerEntry>>,
    private val pendingListIndex: MutableIntState,
    private val pendingListOffset: MutableIntState,
    private val refreshRequest: MutableIntState,
    private val videoPlaylist: MutableState<FileManagerVideoPlaylist>,
    private val pendingApkEntry: MutableState<FileManagerEntry?>,
    private val isLoading: MutableState<Boolean>,
    private val tvFocusVisible: MutableState<Boolean>,
    private val entryFocusRequesters: SnapshotStateMap<String, FocusRequester>,
) : () -> Unit {
    /**
     * Arguments are passed by position, so their order must match the parameter order of
     * fileManagerScreenCallback12. Swapping two arguments of the same type, such as
     * pendingListIndex and pendingListOffset, would still compile.
     */
    override operator fun invoke() = fileManagerScreenCallback12(
        onBack,
        directoryHistory,
        scope,
        currentDirectoryPath,
        pendingFocusPath,
        lastFocusedEntryPath,
        entries,
        pendingListIndex,
        pendingListOffset,
        refreshRequest,
        videoPlaylist,
        pendingApkEntry,
        isLoading,
        tvFocusVisible,
        entryFocusRequesters,
    )
}
