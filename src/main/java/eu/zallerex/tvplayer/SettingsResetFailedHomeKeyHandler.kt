/*
 * Sends the app home when Home is pressed, consuming only that key-down event.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object SettingsResetFailedHomeKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other keys return false, so other handlers still receive them.
        if (!(keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home)) return false
        AppState.goHome()
        return true
    }
}
