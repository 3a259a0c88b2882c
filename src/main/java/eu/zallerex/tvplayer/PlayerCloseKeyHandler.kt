/*
 * Key handler object that sends the app home when Home is pressed down; other event types and
 * every other key return false, leaving the event unconsumed.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object PlayerCloseKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return if (keyEvent.key == Key.Home) {
            AppState.goHome()
            true
        } else {
            false
        }
    }
}
