/*
 * Moves focus to the previous channel inside the opened group, using indices of
 * openedGroupChannels directly as list positions.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusPreviousOpenedChannel(
    private val openedGroupChannels: List<IptvChannel>,
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // At index 0, getOrNull yields null and nothing is requested; index 3 targets position 2.
        // True is returned in every case.
        openedGroupChannels.getOrNull(index - 1)?.let { previousChannel ->
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = index - 1,
                focusRequester = channelFocusRequesters[previousChannel.channelId]
            )
        }

        return true
    }
}
