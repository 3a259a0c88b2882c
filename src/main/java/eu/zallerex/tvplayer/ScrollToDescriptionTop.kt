/*
 * Animates the scroll state to the stored description offset, clamping negative offsets such as
 * -40 to 0.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import kotlin.ranges.coerceAtLeast

private suspend fun scrollToDescriptionTop(
    scrollState: ScrollState,
    descriptionTopOffset: MutableIntState,
) {
    scrollState.animateScrollTo(descriptionTopOffset.intValue.coerceAtLeast(0))
}
