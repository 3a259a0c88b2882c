/*
 * Moves focus from an ungrouped channel to the next one in the overlay list, scrolling through
 * requestLazyListItemFocus.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class NextChannelFocusAction(
    private val overlayGroupedChannelList: IptvGroupedChannelList,
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val overlayChannelFocusRequesters: Map<String, FocusRequester>,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        // For the last ungrouped channel there is no successor, so false is returned.
        val channel = overlayGroupedChannelList.ungroupedChannels.getOrNull(index + 1) ?: return false
        // Group cards come first, so with 2 groups and index 0 the target is lazy index 2 + 0 + 1
        // = 3.
        return requestLazyListItemFocus(
            scope = scope,
            listState = channelListState,
            index = overlayGroupedChannelList.groups.size + index + 1,
            focusRequester = overlayChannelFocusRequesters[channel.channelId],
        )
    }
}
