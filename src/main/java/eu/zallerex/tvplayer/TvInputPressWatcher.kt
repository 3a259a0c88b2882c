/*
 * Hides the TV focus highlight whenever a pointer press arrives and ignores other events. It loops
 * forever, so it ends only when its coroutine is cancelled.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

suspend fun AwaitPointerEventScope.watchTvInputPresses(tvFocusVisible: MutableState<Boolean>) {
    while (true) {
        val event = awaitPointerEvent()
        val isPress = event.type == PointerEventType.Press
        if (isPress) {
            tvFocusVisible.value = false
        }
    }
}
