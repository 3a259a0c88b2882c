/*
 * Turns a left-arrow key-down into a close request and returns true to mark it consumed; only
 * key-down events are acted on.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CloseRequestKeyHandler(
    private val onCloseRequest: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so they stay unconsumed.
        if (event.type != KeyEventType.KeyDown) return false

        return when {
            event.key == Key.DirectionLeft -> {
                onCloseRequest()
                true
            }
            else -> false
        }
    }
}
