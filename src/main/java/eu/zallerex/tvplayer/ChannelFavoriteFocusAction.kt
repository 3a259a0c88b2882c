/*
 * Looks up the channel's focus requester by channel id, requests focus if one is mapped, and
 * returns true even when none is.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester

private class ChannelFavoriteFocusAction(
    private val channelFavoriteFocusRequesters: Map<String, FocusRequester>,
    private val channel: IptvChannel,
) : () -> Boolean {
    override fun invoke(): Boolean {
        channelFavoriteFocusRequesters[channel.channelId]?.requestFocusSafely()
        return true
    }
}
