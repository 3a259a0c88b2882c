/*
 * Renders one row of the playlist lazy list for a given index. It looks up the playlist, makes
 * sure the shared map holds a delete FocusRequester for that playlist's id, and wraps
 * PlaylistItemContent in a rounded surface. Every state holder is handed through unchanged. Values
 * the content writes, such as the delete request or the focused target, therefore land in the same
 * MutableState objects the caller holds.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

private class PlaylistListItem(
    private val items: List<LocalIptvPlaylist>,
    private val deleteFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val actionInProgress: MutableState<Boolean>,
    private val playlistCheckInProgress: MutableState<Boolean>,
    private val addFocusRequester: FocusRequester,
    private val urlFocusRequester: FocusRequester,
    private val playlists: MutableState<List<LocalIptvPlaylist>>,
    private val focusedTarget: MutableState<String?>,
    private val tvFocusVisible: MutableState<Boolean>,
    private val deleteReturnIndex: MutableState<Int?>,
    private val playlistToDelete: MutableState<LocalIptvPlaylist?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an index outside it throws here.
        val playlist = items[index]
        // Keying by playlist id keeps one requester per playlist across recompositions.
        // Neighbouring rows use the same map to find this button. Two playlists with the same id
        // would share one requester.
        val deleteFocusRequester = deleteFocusRequesters.getOrPut(playlist.id) { FocusRequester() }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .tvFocusDisabled(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // A fresh PlaylistItemContent is built on each composition and invoked at once as the
            // surface's content.
            PlaylistItemContent(
                deleteFocusRequester = deleteFocusRequester,
                index = index,
                playlist = playlist,
                actionInProgress = actionInProgress,
                playlistCheckInProgress = playlistCheckInProgress,
                addFocusRequester = addFocusRequester,
                deleteFocusRequesters = deleteFocusRequesters,
                urlFocusRequester = urlFocusRequester,
                playlists = playlists,
                focusedTarget = focusedTarget,
                tvFocusVisible = tvFocusVisible,
                deleteReturnIndex = deleteReturnIndex,
                playlistToDelete = playlistToDelete,
            )()
        }
    }
}
