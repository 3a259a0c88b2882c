/*
 * Animates the info scroll 180 pixels down, stopping at maxValue.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState

internal suspend fun ScrollState.scrollProgrammeInfoDown() {
    animateScrollTo((value + 180).coerceAtMost(maxValue))
}
