/*
 * Moves focus to the favorite requester of the ungrouped channel before index, in the list state
 * shared with the groups.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FocusPreviousFavoriteChannel(
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val groupedChannelList: IptvGroupedChannelList,
    private val channelFavoriteFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Index 0 has no predecessor; otherwise index must lie within ungroupedChannels, as index
        // - 1 is read directly. With 3 groups and index 2 the target is position 4.
        if (index > 0) {
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = groupedChannelList.groups.size + index - 1,
                focusRequester = channelFavoriteFocusRequesters[groupedChannelList.ungroupedChannels[index - 1].channelId]
            )
        }

        return true
    }
}
