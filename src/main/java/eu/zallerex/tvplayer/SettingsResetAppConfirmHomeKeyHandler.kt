/*
 * Lets Home leave the reset-app confirmation: a Home key-down sends the app home via
 * AppState.goHome and is consumed, while its key-up and every other key return false.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object SettingsResetAppConfirmHomeKeyHandler : (KeyEvent) -> Boolean {

    override fun invoke(settingsKeyEvent: KeyEvent): Boolean =
        if (settingsKeyEvent.type == KeyEventType.KeyDown && settingsKeyEvent.key == Key.Home) {
            AppState.goHome()
            true
        } else {
            false
        }
}
