/*
 * Delete handler for one playlist row, which writes the row's index and playlist into the two
 * shared states.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

class DeletePlaylistAction(
    private val index: Int,
    private val playlist: LocalIptvPlaylist,
    private val deleteReturnIndex: MutableState<Int?>,
    private val playlistToDelete: MutableState<LocalIptvPlaylist?>
) : () -> Unit {
    override fun invoke() {
        deleteReturnIndex.value = index
        playlistToDelete.value = playlist
    }
}
