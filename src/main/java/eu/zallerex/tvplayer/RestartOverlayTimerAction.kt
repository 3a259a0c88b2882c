/*
 * Wraps restartOverlayTimer as a no-argument callback over the shared overlay states.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class RestartOverlayTimerAction(
    private val activeOverlay: MutableState<IptvFullscreenOverlay>,
    private val overlayInteractionRequest: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        restartOverlayTimer(activeOverlay, overlayInteractionRequest)
    }
}
