package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Requests focus on the favourite button after a short delay.
 */
internal suspend fun requestFavoriteFocusAfterDelay(favoriteFocusRequester: FocusRequester) {
    // Suspends the caller for 80 ms before requesting focus.
    delay(80L)
    requestFocusSafely(favoriteFocusRequester)
}
