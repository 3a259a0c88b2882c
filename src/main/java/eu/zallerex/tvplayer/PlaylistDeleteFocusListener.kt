/*
 * Marks a playlist's delete button as the focused target, keyed "delete:" plus its id, when it
 * gains focus. Losing focus leaves the target unchanged.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class PlaylistDeleteFocusListener(
    private val playlist: LocalIptvPlaylist,
    private val focusedTarget: MutableState<String?>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            focusedTarget.value = "delete:${playlist.id}"
        }
    }
}
