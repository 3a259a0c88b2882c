/*
 * Opens the drawer when a D-pad Left key-down arrives on any screen except IPTV, and reports the
 * event as consumed only in that case.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

class AppRootDrawerKeyHandler(
    private val openDrawer: () -> Unit,
    private val currentScreenDelegate: MutableState<Screen>
) : (KeyEvent) -> Boolean {
    /**
     * Short-circuit evaluation means openDrawer runs only after the three checks pass, and also
     * returns true once it has been called.
     */
    override fun invoke(event: KeyEvent): Boolean {
        return event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionLeft &&
            currentScreenDelegate.value != Screen.IPTV &&
            true.also { openDrawer() }
    }
}
