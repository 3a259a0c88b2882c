package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusPlayerRootAfterDelay(requester: FocusRequester) {
    // Wait briefly before requesting focus on the player root.
    delay(40)
    // A failed focus request is silently ignored.
    runCatching {
        requester.requestFocus()
    }
}
