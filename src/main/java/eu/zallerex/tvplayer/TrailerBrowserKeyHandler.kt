/*
 * Handles key events for the trailer browser. Back closes it and Home returns to the home screen.
 * Any other key press while the browser lacks focus moves focus to the selected trailer card.
 * Returning true consumes the event, while false passes it on to other handlers.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TrailerBrowserKeyHandler(
    private val enabled: Boolean,
    private val onClose: () -> Unit,
    private val selectedIndex: Int,
    private val browserHasFocus: MutableState<Boolean>,
    private val results: MutableState<List<YouTubeTrailerResult>>,
    private val tvFocusVisible: MutableState<Boolean>,
    private val focusRequesters: SnapshotStateMap<Int, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!enabled) return false
        // Back is consumed on both key down and key up, but onClose runs only on key down, so one
        // press closes once.
        if (event.key == Key.Back) {
            if (event.type == KeyEventType.KeyDown) onClose()
            return true
        }
        if (event.type == KeyEventType.KeyDown && event.key == Key.Home) {
            AppState.goHome()
            return true
        }
        // Only key-down events are handled from here on, so key-up events of other keys pass
        // through.
        if (event.type != KeyEventType.KeyDown) return false
        // When the browser already holds focus, keys go through to it.
        if (browserHasFocus.value) return false
        if (results.value.isEmpty()) return false

        tvFocusVisible.value = true
        // The empty check above keeps lastIndex at least 0, which coerceIn needs. For example, a
        // selectedIndex of 7 with 5 results focuses index 4, and a negative index focuses 0.
        scopeRequestFocus(
            trailerRequesterFor(
                focusRequesters,
                selectedIndex.coerceIn(0, results.value.lastIndex),
            )
        )
        return true
    }
}
