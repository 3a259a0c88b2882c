/*
 * Collapses the overlay's channel-group list by setting the shared expanded flag to false, then
 * passes the active overlay and the interaction counter to restartOverlayTimer.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class CollapseChannelGroupListAction(
    private val overlayChannelGroupListExpanded: MutableState<Boolean>,
    private val activeOverlay: MutableState<IptvFullscreenOverlay>,
    private val overlayInteractionRequest: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        overlayChannelGroupListExpanded.value = false
        restartOverlayTimer(activeOverlay, overlayInteractionRequest)
    }
}
