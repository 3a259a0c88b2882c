/*
 * Requests focus, through requestFocusSafely, on the requester mapped to the channel's id, if
 * there is one; true is returned even when none exists.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester

internal class ChannelFocusRequest(
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val channel: IptvChannel
) : () -> Boolean {
    override fun invoke(): Boolean {
        channelFocusRequesters[channel.channelId]?.let { requester -> requestFocusSafely(requester) }
        return true
    }
}
