/*
 * Moves focus to the previous channel's favorite control in the opened group by passing that
 * channel's list index and requester to requestLazyListItemFocus.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class ChannelFavoritePreviousFocus(
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channelFavoriteFocusRequesters: Map<String, FocusRequester>,
    private val openedGroupChannels: List<IptvChannel>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // At index 0 nothing is requested, but true is still returned, so the key event counts as
        // handled.
        if (index > 0) {
            requestLazyListItemFocus(
                scope,
                channelListState,
                index - 1,
                channelFavoriteFocusRequesters[openedGroupChannels[index - 1].channelId]
            )
        }
        return true
    }
}
