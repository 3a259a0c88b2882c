/*
 * Moves focus to this channel's item in the favorites list, looked up by channel id; it returns
 * true even when no requester is registered.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester

internal class FavoriteChannelFocusAction(
    private val favoriteListFavoriteFocusRequesters: Map<String, FocusRequester>,
    private val channel: IptvChannel
) : () -> Boolean {

    override fun invoke(): Boolean {
        favoriteListFavoriteFocusRequesters[channel.channelId]?.requestFocusSafely()
        return true
    }
}
