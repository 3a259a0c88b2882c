/*
 * Requests focus on the bound channel's requester, looked up by channelId; without an entry
 * nothing happens, yet true is returned.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester

internal class FocusChannelRequester(
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val channel: IptvChannel
) : () -> Boolean {
    override fun invoke(): Boolean {
        channelFocusRequesters[channel.channelId]?.requestFocusSafely()
        return true
    }
}
