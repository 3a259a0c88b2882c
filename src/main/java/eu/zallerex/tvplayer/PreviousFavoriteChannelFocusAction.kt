/*
 * Moves focus up to the previous channel in the favorite channels list. It returns the result of
 * requestLazyListItemFocus, or false at the first channel.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class PreviousFavoriteChannelFocusAction(
    private val index: Int,
    private val favoriteChannels: List<IptvChannel>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val favoriteListChannelFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {

    override fun invoke(): Boolean {
        return if (index > 0) {
            val previousChannel = favoriteChannels[index - 1]
            // No leading item is assumed in this list, so the channel index maps directly to the
            // list item; for example, from channel 4 the target is item 3.
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = index - 1,
                focusRequester = favoriteListChannelFocusRequesters[previousChannel.channelId]
            )
        } else {
            false
        }
    }
}
