/*
 * Moves focus to the favorite requester of the ungrouped channel after index, in the same list
 * state the groups share.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FocusNextFavoriteChannel(
    private val index: Int,
    private val groupedChannelList: IptvGroupedChannelList,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channelFavoriteFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // lastIndex is -1 for an empty list, so nothing is requested then; with 2 groups and index
        // 1 of 4 channels, the request goes to position 4.
        if (index < groupedChannelList.ungroupedChannels.lastIndex) {
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = groupedChannelList.groups.size + index + 1,
                focusRequester = channelFavoriteFocusRequesters[groupedChannelList.ungroupedChannels[index + 1].channelId]
            )
        }

        // True is returned even at the last channel, unlike FocusNextChannel, which returns false
        // there.
        return true
    }
}
