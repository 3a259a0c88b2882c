/*
 * Sends the app home on a Home key-down and consumes it; every other key and event type returns
 * false and stays unhandled.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object SelectionDialogKeyHandler : (KeyEvent) -> Boolean {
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
