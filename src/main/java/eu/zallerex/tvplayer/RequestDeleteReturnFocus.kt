package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Po krótkim opóźnieniu przywraca focus na pozycję listy o indeksie deleteReturnIndex, o ile taka istnieje.
 */
internal suspend fun requestDeleteReturnFocus(
    playlists: MutableState<List<LocalIptvPlaylist>>,
    deleteReturnIndex: MutableState<Int>,
    deleteFocusRequesters: SnapshotStateMap<String, FocusRequester>,
) {
    // The pause lets the list recompose so the item's requester is attached, and runCatching
    // ignores the failure if it still isn't.
    delay(80)
    val nextPlaylist = playlists.value.getOrNull(deleteReturnIndex.value)
    if (nextPlaylist != null) {
        deleteFocusRequesters[nextPlaylist.id]?.let { requester ->
            runCatching { requester.requestFocus() }
        }
    }
}
