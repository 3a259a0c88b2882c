/*
 * Waits 16 ms, about one 60 Hz frame, then scrolls the requester's element into view.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

private suspend fun bringMediathekPreviewIntoView(
    mediathekBringIntoViewRequester: BringIntoViewRequester
) {
    delay(16)
    mediathekBringIntoViewRequester.bringIntoView()
}
