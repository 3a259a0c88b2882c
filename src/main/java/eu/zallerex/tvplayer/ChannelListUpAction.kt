/*
 * Moves focus up from the ungrouped channel at position index, in a lazy list where channel rows
 * come after all group rows.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class ChannelListUpAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val groupedChannelList: IptvGroupedChannelList,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Example: with 3 groups, index 2 targets ungroupedChannels[1] at list index 3 + 2 - 1 =
        // 4.
        if (index > 0) {
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = groupedChannelList.groups.size + index - 1,
                focusRequester = channelFocusRequesters[groupedChannelList.ungroupedChannels[index - 1].channelId],
            )
        } else {
            // The first channel steps back to the last group row; if there are no groups, nothing
            // is requested.
            groupedChannelList.groups.lastOrNull()?.let { lastGroup ->
                requestLazyListItemFocus(
                    scope = scope,
                    listState = channelListState,
                    index = groupedChannelList.groups.lastIndex,
                    focusRequester = channelGroupFocusRequesters[lastGroup.key],
                )
            }
        }
        // Returns true in every case, including when no focus request was made.
        return true
    }
}
