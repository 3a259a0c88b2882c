/*
 * Handles key presses for the categories dialog. A Home key-down sends the app home through
 * AppState.goHome() and is consumed, while any other key-down makes the TV focus indicator visible
 * and lets the event continue.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class MediathekCategoriesDialogKeyHandler(
    private val tvFocusVisible: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.key == Key.Home) {
            AppState.goHome()
            // Returning true consumes the press, so the focus flag is not set for Home.
            return true
        }
        // Any other key press makes the TV focus indicator visible.
        if (event.type == KeyEventType.KeyDown) {
            setMediathekCategoriesDialogFocusVisible(tvFocusVisible, true)
        }
        // Key-up events, including Home's, reach here untouched and are never consumed.
        return false
    }
}
