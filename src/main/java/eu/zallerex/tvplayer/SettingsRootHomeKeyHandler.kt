/*
 * Key handler that returns to home on a Home key-down and reports the event as handled.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object SettingsRootHomeKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down counts, so the matching key-up does not call goHome again.
        if (!(keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Home)) return false
        AppState.goHome()
        return true
    }
}
