/*
 * Loops over pointer events in the Final pass and calls handlePointerInput whenever any pointer is
 * down. The loop ends only when the enclosing pointer input coroutine is cancelled.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.awaitFileManagerPointer(
    scope: CoroutineScope,
    tvFocusVisible: MutableState<Boolean>,
    rootFocusRequester: FocusRequester,
) {
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Final)
        // This fires on every event while a pointer is held down, including moves, not just on the
        // first press.
        if (event.changes.any { it.pressed }) {
            handlePointerInput(
                scope = scope,
                tvFocusVisible = tvFocusVisible,
                rootFocusRequester = rootFocusRequester,
            )
        }
    }
}
