/*
 * Waits 24 milliseconds before requesting focus on the fullscreen root.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestFocusAfterDelay(
    fullscreenRootFocusRequester: FocusRequester,
) {
    delay(24)
    requestFocusSafely(fullscreenRootFocusRequester)
}
