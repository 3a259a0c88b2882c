/*
 * Requests focus through the favorite requester map, keyed by the bound channelId; a channel
 * without an entry is skipped and true is still returned.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester

internal class FocusFavoriteRequester(
    private val channelFavoriteFocusRequesters: Map<String, FocusRequester>,
    private val channel: IptvChannel
) : () -> Boolean {
    override fun invoke(): Boolean {
        channelFavoriteFocusRequesters[channel.channelId]?.requestFocusSafely()
        return true
    }
}
