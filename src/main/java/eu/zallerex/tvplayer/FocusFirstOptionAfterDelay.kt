package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusFirstOptionAfterDelay(optionFocusRequesters: List<FocusRequester>) {
    // Focus the first option, if any, after a short delay.
    delay(80)

    // An empty list requests no focus; a failing request is ignored.
    optionFocusRequesters.firstOrNull()?.let { requester ->
        runCatching {
            requester.requestFocus()
        }
    }
}
