/*
 * Requests focus on the bound channel's entry in the favorite-list channel map, if one is mapped,
 * and returns true either way.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester

private class FavoriteRequestFocusAction(
    private val favoriteListChannelFocusRequesters: Map<String, FocusRequester>,
    private val channel: IptvChannel,
) : () -> Boolean {
    override fun invoke(): Boolean {
        favoriteListChannelFocusRequesters[channel.channelId]?.requestFocusSafely()
        return true
    }
}
