/*
 * Moves focus to the next channel inside the opened group, where list positions equal indices in
 * openedGroupChannels, so index 2 moves to position 3.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusNextOpenedChannel(
    private val openedGroupChannels: List<IptvChannel>,
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // After the last channel nothing is requested; the result is true in every case.
        openedGroupChannels.getOrNull(index + 1)?.let { nextChannel ->
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = index + 1,
                focusRequester = channelFocusRequesters[nextChannel.channelId]
            )
        }

        return true
    }
}
