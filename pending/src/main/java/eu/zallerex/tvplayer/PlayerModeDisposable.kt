/*
 * Reports leaving player mode by calling the callback with false on disposal.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectResult

internal class PlayerModeDisposable(
    private val onPlayerModeChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onPlayerModeChanged(false)
    }
}
