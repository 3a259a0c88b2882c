/*
 * Handles a key event by calling AppState.goHome() on a Home key press and returning true to
 * consume it; any other event, including the Home key release, returns false.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object AppRootShellHomeKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home) {
            AppState.goHome()
            return true
        }

        return false
    }
}
