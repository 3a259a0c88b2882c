/*
 * Moves focus to the preceding channel group in the overlay's group list through
 * requestLazyListItemFocus, passing groupIndex - 1 and the requester stored under that group's
 * key.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusPreviousChannelGroupAction(
    private val overlayGroupedChannelList: IptvGroupedChannelList,
    private val groupIndex: Int,
    private val scope: CoroutineScope,
    private val overlayChannelGroupListState: LazyListState,
    private val overlayChannelGroupFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // For the first group, getOrNull(-1) is null and focus stays, but true is returned either
        // way.
        overlayGroupedChannelList.groups.getOrNull(groupIndex - 1)?.let { previousGroup ->
            scope.requestLazyListItemFocus(
                overlayChannelGroupListState,
                groupIndex - 1,
                overlayChannelGroupFocusRequesters[previousGroup.key]
            )
        }
        return true
    }
}
