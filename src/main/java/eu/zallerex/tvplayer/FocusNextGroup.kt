/*
 * Moves focus to the group after groupIndex in the separate group list state, whose positions
 * equal group indices with no offset.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusNextGroup(
    private val groupedChannelList: IptvGroupedChannelList,
    private val groupIndex: Int,
    private val scope: CoroutineScope,
    private val channelGroupListState: LazyListState,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // getOrNull skips the request past the last group; a key missing from the requester map
        // passes a null requester on. With groupIndex 2 the target is position 3.
        groupedChannelList.groups.getOrNull(groupIndex + 1)?.let { nextGroup ->
            requestLazyListItemFocus(
                scope = scope,
                listState = channelGroupListState,
                index = groupIndex + 1,
                focusRequester = channelGroupFocusRequesters[nextGroup.key]
            )
        }

        // True is returned whether or not a next group existed.
        return true
    }
}
