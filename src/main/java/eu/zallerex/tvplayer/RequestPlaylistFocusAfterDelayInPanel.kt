/*
 * Waits 60 ms before requesting focus; any exception from the request is dropped.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestPlaylistFocusAfterDelayInPanel(requester: FocusRequester) {
    delay(60)
    runCatching { requester.requestFocus() }
}
