/*
 * After a delete, waits briefly, then focuses the playlist now at the saved index, doing nothing
 * if that index lies past the list's end.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Setzt den Fokus nach dem Löschen auf den Nachbarn derselben Position. */
suspend fun restoreDeleteFocus(
    playlists: MutableState<List<LocalIptvPlaylist>>,
    deleteReturnIndex: MutableState<Int>,
    deleteFocusRequesters: SnapshotStateMap<String, FocusRequester>
) {
    delay(80)
    val remaining = playlists.value
    val index = deleteReturnIndex.value
    // With three playlists left, index 2 focuses the third and index 3 returns without focusing
    // anything.
    val target = remaining.getOrNull(index) ?: return
    deleteFocusRequesters[target.id]?.let { runCatching { it.requestFocus() } }
}
