package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Focuses the login input, waits briefly, then shows the software keyboard if one is available.
 */
internal suspend fun settingsConnectFormFocus(
    loginInputFocusRequester: FocusRequester,
    softwareKeyboardController: SoftwareKeyboardController?
) {
    requestFocusSafely(loginInputFocusRequester)
    // The keyboard is requested 80 ms after focus. If the coroutine is cancelled during this wait,
    // the keyboard never shows. With a null controller, only the focus moves.
    delay(80)
    softwareKeyboardController?.show()
}

/**
 * The launch block for Left on the password button: focus and keyboard back to the login input.
 */
internal fun SettingsConnectFormLeftKeyLaunch(
    loginInputFocusRequester: FocusRequester,
    softwareKeyboardController: SoftwareKeyboardController?
): suspend CoroutineScope.() -> Unit = {
    settingsConnectFormFocus(loginInputFocusRequester, softwareKeyboardController)
}

/**
 * Requests focus; a requester that is not attached (yet) gives false instead of throwing.
 */
internal fun requestFocusSafely(requester: FocusRequester): Boolean =
    runCatching { requester.requestFocus() }.isSuccess
