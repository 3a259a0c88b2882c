package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Scrolls the column back to the top, then moves focus to the highlight.
 */
private suspend fun scrollToTopAndFocusHighlight(
  scrollState: ScrollState,
  highlightFocusRequester: FocusRequester,
) {
  // animateScrollTo suspends until the scroll ends, so the pause starts at the top.
  scrollState.animateScrollTo(0)
  // Give layout a chance to settle before focus moves.
  delay(80)
  runCatching { highlightFocusRequester.requestFocus() }
}
