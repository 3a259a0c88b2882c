/*
 * Opens a channel group from a Unit-returning callback by calling openOverlayChannelGroup with the
 * captured scope, expanded flag, expanded-group key, selected channel, channel list state and
 * requester map.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Unit-returning twin of OpenOverlayChannelGroupAction, with identical arguments, for callers that expect
 * no handled result.
 */
internal class OpenChannelGroupUnitAction(
    private val group: IptvChannelGroupContainer,
    private val scope: CoroutineScope,
    private val overlayChannelGroupListExpanded: MutableState<Boolean>,
    private val overlayExpandedChannelGroupKey: MutableState<String?>,
    private val selectedChannel: IptvChannel?,
    private val channelListState: LazyListState,
    private val overlayChannelFocusRequesters: Map<String, FocusRequester>
) : () -> Unit {
    override fun invoke() {
        // The group is passed last, after the focus inputs, even though it is the first
        // constructor parameter.
        openOverlayChannelGroup(
            scope,
            overlayChannelGroupListExpanded,
            overlayExpandedChannelGroupKey,
            selectedChannel,
            channelListState,
            overlayChannelFocusRequesters,
            group
        )
    }
}
