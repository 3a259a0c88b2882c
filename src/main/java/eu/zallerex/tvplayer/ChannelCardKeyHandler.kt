/*
 * Maps D-pad key-down events to four move callbacks supplied by the caller.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ChannelCardKeyHandler(
    internal val onMoveLeft: () -> Boolean,
    internal val onMoveRight: () -> Boolean,
    internal val onMoveUp: () -> Boolean,
    internal val onMoveDown: () -> Boolean
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return onKeyEvent(keyEvent)
    }

    private fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Each callback's Boolean becomes the handler's result, so a callback returning false
        // leaves the event unconsumed. Key-up events and non-arrow keys always return false
        // without calling any callback.
        return when (event.key) {
            Key.DirectionLeft -> onMoveLeft()
            Key.DirectionRight -> onMoveRight()
            Key.DirectionUp -> onMoveUp()
            Key.DirectionDown -> onMoveDown()
            else -> false
        }
    }
}
