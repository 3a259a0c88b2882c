/*
 * Runs openChannelGroup with the captured values and returns true, a Boolean-returning counterpart
 * to OpenChannelGroupAction with the same arguments. The captured key and selected channel stay as
 * they were at construction.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class OpenExpandedChannelGroup(
    group: IptvChannelGroupContainer,
    private val expandedGroupKey: String?,
    private val onExpandedGroupKeyChanged: (String?) -> Unit,
    private val scope: CoroutineScope,
    private val channelGroupListExpanded: MutableState<Boolean>,
    private val selectedChannel: IptvChannel?,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    /**
     * The group parameter is copied into a private property here rather than declared in the
     * constructor; it is read the same way.
     */
    private val group = group

    override fun invoke(): Boolean {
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
        // True is returned unconditionally, whatever openChannelGroup did.
        return true
    }
}
