/*
 * Animates the info scroll 180 pixels up, stopping at zero.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState

internal suspend fun ScrollState.scrollProgrammeInfoUp() {
    animateScrollTo((value - 180).coerceAtLeast(0))
}
