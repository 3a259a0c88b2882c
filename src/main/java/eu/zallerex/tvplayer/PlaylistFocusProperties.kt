/*
 * Sets the D-pad neighbours of the delete button in row index. Up goes to the previous row's
 * button, or to the add button; down goes to the next row's button; left goes to the URL field.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class PlaylistFocusProperties(
    private val index: Int,
    private val addFocusRequester: FocusRequester,
    private val deleteFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val urlFocusRequester: FocusRequester,
    private val playlists: MutableState<List<LocalIptvPlaylist>>
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.up = if (index == 0) {
            addFocusRequester
        } else {
            // If the row above has no registered requester, focus goes to the add button.
            deleteFocusRequesters[playlists.value[index - 1].id] ?: addFocusRequester
        }
        properties.down = if (index < playlists.value.lastIndex) {
            // Default leaves the move to the normal focus search. The last row, for example index
            // 2 of 3 playlists, always gets Default.
            deleteFocusRequesters[playlists.value[index + 1].id] ?: FocusRequester.Default
        } else {
            FocusRequester.Default
        }
        properties.left = urlFocusRequester
    }
}
