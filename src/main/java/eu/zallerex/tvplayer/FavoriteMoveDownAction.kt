/*
 * Moves focus down to the next favorite's channel requester, using favorite positions directly as
 * lazy list indices.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FavoriteMoveDownAction(
    private val index: Int,
    private val favoriteChannels: List<IptvChannel>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val favoriteListChannelFocusRequesters: Map<String, FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Returns the focus request result, or false at the last favorite. Example: with 4
        // favorites, index 3 equals lastIndex and gives false.
        return if (index < favoriteChannels.lastIndex) {
            val nextChannel = favoriteChannels[index + 1]
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = index + 1,
                focusRequester = favoriteListChannelFocusRequesters[nextChannel.channelId],
            )
        } else {
            false
        }
    }
}
