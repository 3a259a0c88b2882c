/*
 * Handles picking a channel. It calls restartOverlayTimer first. Then, only when the channel has a
 * country, it stores that country in overlayCountry and passes the country, channel and current
 * list mode to onChannelSelected.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class SelectChannelAction(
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
        // A null country skips the selection entirely, but the timer call has already run by then.
        channelCountry?.let { country ->
            overlayCountry.value = country
            onChannelSelected(country, channel, overlayChannelListMode.value)
        }
    }
}
