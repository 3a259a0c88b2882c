/*
 * Wraps focusOverlayOpenedChannelGroup as a key handler. Invoking it forwards every captured
 * value, including the possibly null opened group and the shared expanded flag, to that function
 * in the same order.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusOpenedChannelGroupAction(
    private val overlayOpenedChannelGroup: IptvChannelGroupContainer?,
    private val scope: CoroutineScope,
    private val overlayChannelGroupListState: LazyListState,
    private val overlayGroupedChannelList: IptvGroupedChannelList,
    private val overlayChannelGroupFocusRequesters: Map<String, FocusRequester>,
    private val overlayChannelGroupListExpanded: MutableState<Boolean>
) : () -> Boolean {
    override fun invoke(): Boolean {
        focusOverlayOpenedChannelGroup(
            overlayOpenedChannelGroup,
            scope,
            overlayChannelGroupListState,
            overlayGroupedChannelList,
            overlayChannelGroupFocusRequesters,
            overlayChannelGroupListExpanded
        )
        // The result is always true, whatever the focus call did, so the key is reported as
        // handled.
        return true
    }
}
