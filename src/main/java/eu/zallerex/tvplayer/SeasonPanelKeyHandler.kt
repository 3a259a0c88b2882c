/*
 * Key handler for a season entry that acts only on key-down: left arrow requests closing and a
 * confirm key reports this entry's season number, both consuming the event.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SeasonPanelKeyHandler(
    private val onCloseRequest: () -> Unit,
    private val onSeasonFocused: (Int) -> Unit,
    private val seasonNumber: Int,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false

        return when {
            event.key == Key.DirectionLeft -> {
                onCloseRequest()
                true
            }
            // The left-arrow branch is tested first, so it wins if the confirm check would also
            // match that key.
            isMediathekArticleConfirmKey(event.key) -> {
                onSeasonFocused(seasonNumber)
                true
            }
            else -> false
        }
    }
}
