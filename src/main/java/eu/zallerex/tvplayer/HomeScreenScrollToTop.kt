/*
 * Jumps a ScrollState straight to offset 0 without animating, and must be called from a coroutine.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState

internal suspend fun ScrollState.scrollToTop() {
    scrollTo(0)
}
