/*
 * Requests focus on the trailer after a short pause and ignores any exception that the request
 * throws.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class TrailerFocusDelayAction(
    private val trailerFocusRequester: FocusRequester
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The wait suspends, so cancelling the caller's coroutine during the 80 ms also skips the
        // focus request.
        delay(80)
        runCatching { trailerFocusRequester.requestFocus() }
    }
}
