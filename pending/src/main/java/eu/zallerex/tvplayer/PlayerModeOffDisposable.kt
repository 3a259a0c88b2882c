/*
 * Turns player mode off when the Compose effect is disposed, by calling the stored callback with
 * false.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectResult

private class PlayerModeOffDisposable(
    private val onPlayerModeChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onPlayerModeChanged(false)
    }
}
