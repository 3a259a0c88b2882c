/*
 * Lays out one playlist entry, with its URL and channel count stacked on the left and a square
 * delete button on the right. The button is disabled while either progress flag is set. Clicking
 * it does not remove anything; it only stores the row's index and playlist in shared state. Its
 * focus properties chain delete buttons vertically through the shared map keyed by playlist id,
 * with the add button above the first row and the URL field to the left. Gaining focus writes a
 * "delete:" tag into focusedTarget.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class PlaylistItemContent(
    private val deleteFocusRequester: FocusRequester,
    private val index: Int,
    private val playlist: LocalIptvPlaylist,
    private val actionInProgress: MutableState<Boolean>,
    private val playlistCheckInProgress: MutableState<Boolean>,
    private val addFocusRequester: FocusRequester,
    private val deleteFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val urlFocusRequester: FocusRequester,
    private val playlists: MutableState<List<LocalIptvPlaylist>>,
    private val focusedTarget: MutableState<String?>,
    private val tvFocusVisible: MutableState<Boolean>,
    private val deleteReturnIndex: MutableState<Int?>,
    private val playlistToDelete: MutableState<LocalIptvPlaylist?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Capped at two lines with an ellipsis so a long URL cannot make the row grow
                // without limit.
                Text(
                    text = playlist.url,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The channel count is passed as a format argument to the string resource.
                Text(
                    text = stringResource(
                        R.string.iptv_list_settings_channel_count,
                        playlist.channelCount,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Both flags must be false; if either is true the button is disabled.
            val playlistRowInteractive =
                !(actionInProgress.value || playlistCheckInProgress.value)
            // D-pad navigation from this delete button to its neighbours
            val deleteFocusProperties = remember<FocusProperties.() -> Unit>(index) {
                {
                    val currentPlaylists = playlists.value
                    // The first row has no delete button above it, so up goes to the add button
                    // instead.
                    up = if (index == 0) {
                        addFocusRequester
                    } else {
                        // If the neighbour is missing, or its requester has not been created yet,
                        // Default falls back to normal focus search. For example, at index 2 up
                        // resolves to the requester stored under the id of item 1.
                        currentPlaylists.getOrNull(index - 1)
                            ?.let { deleteFocusRequesters[it.id] }
                            ?: FocusRequester.Default
                    }
                    // In a list of 3, index 2 looks up getOrNull(3), which is null, so down
                    // becomes Default.
                    down = currentPlaylists.getOrNull(index + 1)
                        ?.let { deleteFocusRequesters[it.id] }
                        ?: FocusRequester.Default
                    // Left from any delete button always goes to the URL field, whatever the row.
                    left = urlFocusRequester
                }
            }
            // The click stores the index and the playlist in that order and performs no deletion
            // itself.
            Button(
                onClick = {
                    deleteReturnIndex.value = index
                    playlistToDelete.value = playlist
                },
                modifier = Modifier
                    .size(48.dp)
                    .focusRequester(deleteFocusRequester)
                    .focusProperties(deleteFocusProperties)
                    .onFocusChanged { state ->
                        if (state.isFocused) {
                            // The tag is the "delete:" prefix followed by the id, so a playlist
                            // with id "a1" yields "delete:a1".
                            focusedTarget.value = "delete:${playlist.id}"
                        }
                    }
                    .tvFocusBorder(tvFocusVisible.value),
                enabled = playlistRowInteractive,
                shape = TvFocusDefaults.focusShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                )
            }
        }
    }

}
