package eu.zallerex.tvplayer

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Brings the start item into view after a short delay, ignoring failures.
 */
private suspend fun bringStartItemIntoView(bringIntoViewRequester: BringIntoViewRequester) {
  // Fixed 80 ms wait; a failed request is not retried.
  delay(80)
  runCatching { bringIntoViewRequester.bringIntoView() }
}
