/*
 * Moves focus to the group before groupIndex in the group list state, where positions equal group
 * indices.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusPreviousGroup(
    private val groupedChannelList: IptvGroupedChannelList,
    private val groupIndex: Int,
    private val scope: CoroutineScope,
    private val channelGroupListState: LazyListState,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // getOrNull returns null for index -1, so at the first group nothing is requested;
        // groupIndex 3 targets position 2.
        groupedChannelList.groups.getOrNull(groupIndex - 1)?.let { previousGroup ->
            requestLazyListItemFocus(
                scope = scope,
                listState = channelGroupListState,
                index = groupIndex - 1,
                focusRequester = channelGroupFocusRequesters[previousGroup.key]
            )
        }

        // True is returned whether or not a previous group existed.
        return true
    }
}
