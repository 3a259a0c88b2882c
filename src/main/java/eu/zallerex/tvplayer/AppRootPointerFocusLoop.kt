package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// On any pointer press outside the IPTV screen, drop the current focus and
// move it back to the content root.
internal suspend fun AwaitPointerEventScope.clearFocusOnPress(
    focusManager: FocusManager,
    currentScreen: MutableState<Screen>,
    remoteFocusInitializedScreen: MutableState<Screen?>,
    contentRootFocusRequester: FocusRequester,
) {
    while (true) {
        // The Initial pass sees the press before child elements do, so focus is cleared even when
        // a child consumes the event.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.any { it.pressed }) {
            if (currentScreen.value != Screen.IPTV) {
                focusManager.clearFocus(force = true)
                // Cleared so that returnFocusAfterDelay again treats the current screen as having
                // no remote focus set up.
                remoteFocusInitializedScreen.value = null
                // requestFocus throws if the requester is not attached, and that must not end this
                // loop.
                runCatching { contentRootFocusRequester.requestFocus() }
            }
        }
    }
}
