/*
 * Handles pointer input for the category dialog: each gesture, repeated until the scope is
 * cancelled, goes to categoryDialogTapFocus, which clears the shared TV focus flag.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.categoryDialogGestures(
    tvFocusVisible: MutableState<Boolean>,
) {
    awaitEachGesture { categoryDialogTapFocus(tvFocusVisible = tvFocusVisible) }
}
