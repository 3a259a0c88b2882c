/*
 * Mirrors the collapse action: it sets the shared channel-group-list expanded flag to true, then
 * passes the active overlay and the interaction counter to restartOverlayTimer.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class ExpandChannelGroupListAction(
    private val overlayChannelGroupListExpanded: MutableState<Boolean>,
    private val activeOverlay: MutableState<IptvFullscreenOverlay>,
    private val overlayInteractionRequest: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        overlayChannelGroupListExpanded.value = true
        restartOverlayTimer(activeOverlay, overlayInteractionRequest)
    }
}
