/*
 * Clears the shared TV focus flag as soon as the first pointer of a gesture on the screen goes
 * down.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Touch input hides the TV focus highlight.
internal suspend fun AwaitPointerEventScope.screenTapFocus(
    tvFocusVisible: MutableState<Boolean>,
) {
    // requireUnconsumed = false, so a down that a child already consumed still counts.
    awaitFirstDown(requireUnconsumed = false)
    tvFocusVisible.value = false
}
