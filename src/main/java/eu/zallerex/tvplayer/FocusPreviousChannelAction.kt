/*
 * Moves focus to the previous row of the opened group's channel list through
 * requestLazyListItemFocus, passing index - 1 and that channel's requester, looked up by
 * channelId.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusPreviousChannelAction(
    private val openedGroupChannels: List<IptvChannel>,
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val overlayChannelFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // At index 0, getOrNull(-1) is null, so focus does not move, but true is still returned.
        openedGroupChannels.getOrNull(index - 1)?.let { previousChannel ->
            scope.requestLazyListItemFocus(
                channelListState,
                index - 1,
                overlayChannelFocusRequesters[previousChannel.channelId]
            )
        }
        return true
    }
}
