/*
 * Moves focus to the next channel group in the overlay's group list through
 * requestLazyListItemFocus, passing groupIndex + 1 and the requester stored under that group's
 * key.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusNextChannelGroupAction(
    private val overlayGroupedChannelList: IptvGroupedChannelList,
    private val groupIndex: Int,
    private val scope: CoroutineScope,
    private val overlayChannelGroupListState: LazyListState,
    private val overlayChannelGroupFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    override fun invoke(): Boolean {
        // On the last group getOrNull gives null and focus stays put. If the map has no entry for
        // the key, the requester passed on is null.
        overlayGroupedChannelList.groups.getOrNull(groupIndex + 1)?.let { nextGroup ->
            scope.requestLazyListItemFocus(
                overlayChannelGroupListState,
                groupIndex + 1,
                overlayChannelGroupFocusRequesters[nextGroup.key]
            )
        }
        return true
    }
}
