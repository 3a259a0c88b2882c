/*
 * Waits 60 ms, then requests focus on the requester, ignoring any exception thrown.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusPlaylistAfterDelay(requester: FocusRequester) {
    delay(60)
    runCatching {
        requester.requestFocus()
    }
}
