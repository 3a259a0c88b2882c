/*
 * Jumps the programme info scroll back to the top without animating.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState

internal suspend fun ScrollState.resetProgrammeInfoScroll() {
    scrollTo(0)
}
