/*
 * Waits 80 ms, then requests focus, discarding any exception it throws.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestPlayPauseFocusAfterDelay(requester: FocusRequester) {
    delay(80)
    runCatching { requester.requestFocus() }
}
