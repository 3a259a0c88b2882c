/*
 * Moves focus from an ungrouped channel to the one before it, or from the first ungrouped channel
 * up to the last group card.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class PreviousChannelFocusAction(
    private val index: Int,
    private val overlayGroupedChannelList: IptvGroupedChannelList,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val overlayChannelFocusRequesters: Map<String, FocusRequester>,
    private val overlayChannelGroupFocusRequesters: Map<String, FocusRequester>,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        // Example: with 2 groups and index 3, the target is lazy index 2 + 3 - 1 = 4.
        if (index > 0) {
            val channel = overlayGroupedChannelList.ungroupedChannels[index - 1]
            val successör = requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = overlayGroupedChannelList.groups.size + index - 1,
                focusRequester = overlayChannelFocusRequesters[channel.channelId],
            )
            return successör
        }
        // At index 0 the last group card is focused directly, without scrolling; false when there
        // are no groups or that group has no requester.
        val channelGroup = overlayGroupedChannelList.groups.lastOrNull() ?: return false
        return overlayChannelGroupFocusRequesters[channelGroup.key]?.requestFocusSafely() ?: false
    }
}
