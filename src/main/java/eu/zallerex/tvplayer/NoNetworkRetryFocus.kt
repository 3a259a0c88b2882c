/*
 * Waits 80 ms, then requests focus on the retry requester through requestFocusSafely.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun retryFocusAfterDelay(retryFocusRequester: FocusRequester) {
    delay(80L)
    retryFocusRequester.requestFocusSafely()
}
