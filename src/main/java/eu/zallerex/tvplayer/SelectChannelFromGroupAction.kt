/*
 * Follows the same steps as SelectChannelAction. restartOverlayTimer runs first, then a non-null
 * channel country is stored in overlayCountry and passed, with the channel and the current list
 * mode, to onChannelSelected.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class SelectChannelFromGroupAction(
    private val channelCountry: IptvCountry?,
    private val onChannelSelected: (IptvCountry, IptvChannel, IptvChannelListMode) -> Unit,
    private val channel: IptvChannel,
    private val activeOverlay: MutableState<IptvFullscreenOverlay>,
    private val overlayInteractionRequest: MutableState<Int>,
    private val overlayCountry: MutableState<IptvCountry?>,
    private val overlayChannelListMode: MutableState<IptvChannelListMode>
) : () -> Unit {
    override fun invoke() {
        restartOverlayTimer(activeOverlay, overlayInteractionRequest)
        channelCountry?.let { country ->
            overlayCountry.value = country
            // The mode is read when the action is invoked rather than captured at construction, so
            // later changes to overlayChannelListMode are picked up.
            onChannelSelected(country, channel, overlayChannelListMode.value)
        }
    }
}
