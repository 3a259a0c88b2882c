/*
 * Wraps openChannelGroup as a no-argument Unit callback, forwarding the eight values captured at
 * construction unchanged. expandedGroupKey and selectedChannel are fixed snapshots, so an instance
 * kept past a change forwards old values, while channelGroupListExpanded is a shared MutableState
 * read and written live.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class OpenChannelGroupAction(
    private val group: IptvChannelGroupContainer,
    private val expandedGroupKey: String?,
    private val onExpandedGroupKeyChanged: (String?) -> Unit,
    private val scope: CoroutineScope,
    private val channelGroupListExpanded: MutableState<Boolean>,
    private val selectedChannel: IptvChannel?,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: Map<String, FocusRequester>
) : () -> Unit {
    /**
     * Each call runs openChannelGroup anew; nothing is cached between calls.
     */
    override fun invoke() {
        openChannelGroup(
            group = group,
            expandedGroupKey = expandedGroupKey,
            onExpandedGroupKeyChanged = onExpandedGroupKeyChanged,
            scope = scope,
            channelGroupListExpanded = channelGroupListExpanded,
            selectedChannel = selectedChannel,
            channelListState = channelListState,
            channelFocusRequesters = channelFocusRequesters
        )
    }
}
