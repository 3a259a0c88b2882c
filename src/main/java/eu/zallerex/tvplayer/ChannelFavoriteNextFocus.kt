/*
 * Moves focus to the next channel's favorite control in the opened group by passing that channel's
 * list index and requester to requestLazyListItemFocus.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class ChannelFavoriteNextFocus(
    private val index: Int,
    private val openedGroupChannels: List<IptvChannel>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channelFavoriteFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // On the last index nothing is requested, but true is still returned; a channel id missing
        // from the map yields a null requester.
        if (index < openedGroupChannels.lastIndex) {
            requestLazyListItemFocus(
                scope,
                channelListState,
                index + 1,
                channelFavoriteFocusRequesters[openedGroupChannels[index + 1].channelId]
            )
        }
        return true
    }
}
