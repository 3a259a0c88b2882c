/*
 * Suspends for 80 ms, then asks the search requester for focus.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestSearchFocus(requester: FocusRequester) {
    delay(80)
    // Any exception thrown by requestFocus is caught and discarded.
    runCatching { requester.requestFocus() }
}
