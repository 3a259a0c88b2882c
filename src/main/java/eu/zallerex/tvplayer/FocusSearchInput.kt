/*
 * Moves focus to the search input after a 40 ms pause, ignoring failures.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun focusSearchInput(inputFocusRequester: FocusRequester) {
  delay(40)
  runCatching { inputFocusRequester.requestFocus() }
}
