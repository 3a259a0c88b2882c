/*
 * Maps a Home key press to AppState.goHome().
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object ArchiveNotFoundDialogHomeKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return onKeyEvent(keyEvent)
    }

    private fun onKeyEvent(event: KeyEvent): Boolean {
        // Key-up events and all other keys return false, leaving them for other handlers; only a
        // Home key-down is consumed.
        if (event.type != KeyEventType.KeyDown || event.key != Key.Home) return false
        AppState.goHome()
        return true
    }
}
