package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusCancelAfterDelay(requester: FocusRequester) {
    // Wait briefly before requesting focus on the cancel button.
    delay(80)
    // A failed focus request is ignored rather than thrown.
    runCatching {
        requester.requestFocus()
    }
}
