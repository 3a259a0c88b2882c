/*
 * Re-expands the shared group list, then requests focus on the opened group's row in the group
 * list state, returning true.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class RestoreOpenedChannelGroupFocus(
    private val scope: CoroutineScope,
    private val channelGroupListState: LazyListState,
    private val openedGroupIndex: Int,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
    openedChannelGroup: IptvChannelGroupContainer,
    private val channelGroupListExpanded: MutableState<Boolean>
) : () -> Boolean {
    private val openedChannelGroup = openedChannelGroup

    override fun invoke(): Boolean {
        channelGroupListExpanded.value = true
        // openedGroupIndex and openedChannelGroup arrive separately, so callers must keep the
        // index equal to the group's position for the scroll target and requester to match.
        requestLazyListItemFocus(
            scope = scope,
            listState = channelGroupListState,
            index = openedGroupIndex,
            focusRequester = channelGroupFocusRequesters[openedChannelGroup.key]
        )
        // True regardless of whether the requester map held the group's key.
        return true
    }
}
