/*
 * Requests the countries overlay. It first collapses the channel-group list, then calls
 * showOverlay with the shared readiness flag, active overlay, request counters, navigation flag
 * and IptvFullscreenOverlay.COUNTRIES.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ShowCountriesOverlayAction(
    private val overlayChannelGroupListExpanded: MutableState<Boolean>,
    private val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    private val activeOverlay: MutableState<IptvFullscreenOverlay>,
    private val programmeOverlayOpenRequest: MutableIntState,
    private val overlayInteractionRequest: MutableState<Int>,
    private val bottomOverlayNavigationActive: MutableState<Boolean>
) : () -> Boolean {
    override fun invoke(): Boolean {
        overlayChannelGroupListExpanded.value = false
        showOverlay(
            countriesOverlayReadyForDrawer,
            activeOverlay,
            programmeOverlayOpenRequest,
            overlayInteractionRequest,
            bottomOverlayNavigationActive,
            IptvFullscreenOverlay.COUNTRIES
        )
        // Returns true unconditionally once both steps have run.
        return true
    }
}
