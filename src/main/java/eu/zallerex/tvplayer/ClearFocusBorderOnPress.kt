package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Hides the focus border as soon as any pointer goes down.
internal suspend fun AwaitPointerEventScope.clearFocusBorderOnPress(
    focusBorderVisible: MutableState<Boolean>,
) {
    // Never returns on its own; it ends only when the enclosing coroutine is cancelled.
    while (true) {
        // The Initial pass sees the event before child elements do, so the border hides even if a
        // child consumes the press.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.any { it.pressed }) {
            focusBorderVisible.value = false
        }
    }
}
