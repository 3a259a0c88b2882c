/*
 * Lets the endless press loop in clearFocusOnPress run inside a pointerInput block. It opens the
 * event scope once, and since that loop never exits, it stays suspended until its coroutine is
 * cancelled.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.clearFocusOnPressScope(
    focusManager: FocusManager,
    currentScreen: MutableState<Screen>,
    remoteFocusInitializedScreen: MutableState<Screen?>,
    contentRootFocusRequester: FocusRequester,
) = awaitPointerEventScope {
    clearFocusOnPress(
        focusManager = focusManager,
        currentScreen = currentScreen,
        remoteFocusInitializedScreen = remoteFocusInitializedScreen,
        contentRootFocusRequester = contentRootFocusRequester,
    )
}
