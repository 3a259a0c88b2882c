/*
 * Opens the countries overlay through showOverlay and always returns true. Unlike the countries
 * handler in ChannelGroupCardItem, it does not change the focused country key.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ShowCountriesAction(
    private val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    private val activeOverlay: MutableState<IptvFullscreenOverlay>,
    private val programmeOverlayOpenRequest: MutableIntState,
    private val overlayInteractionRequest: MutableState<Int>,
    private val bottomOverlayNavigationActive: MutableState<Boolean>,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        showOverlay(countriesOverlayReadyForDrawer, activeOverlay, programmeOverlayOpenRequest, overlayInteractionRequest, bottomOverlayNavigationActive, IptvFullscreenOverlay.COUNTRIES)
        return true
    }
}
