/*
 * Collapses the channel group list first, then reports focus as a CHANNEL target keyed by the
 * given channel's id.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class ChannelSelectFocus(
    private val onFocusChanged: (IptvFocusTarget) -> Unit,
    private val channel: IptvChannel,
    private val channelGroupListExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        channelGroupListExpanded.value = false
        onFocusChanged(IptvFocusTarget(IptvFocusArea.CHANNEL, channel.channelId))
    }
}
