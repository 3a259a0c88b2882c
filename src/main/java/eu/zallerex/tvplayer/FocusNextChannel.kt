/*
 * Moves focus to the ungrouped channel after index, passing the shared channel list state and
 * scope to requestLazyListItemFocus.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FocusNextChannel(
    private val groupedChannelList: IptvGroupedChannelList,
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The list position is offset by groups.size, since the ungrouped channels follow the
        // groups: with 3 groups and index 0 the next channel sits at position 4. Past the last
        // channel the result is false.
        return groupedChannelList.ungroupedChannels.getOrNull(index + 1)?.let { nextChannel ->
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = groupedChannelList.groups.size + index + 1,
                focusRequester = channelFocusRequesters[nextChannel.channelId]
            )
        } ?: false
    }
}
