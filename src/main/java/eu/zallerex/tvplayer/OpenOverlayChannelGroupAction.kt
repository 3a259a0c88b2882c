/*
 * Wraps one call to openOverlayChannelGroup as a no-argument function value that returns a
 * Boolean. Every argument is fixed when the object is built, so the caller can hand the finished
 * object to code that expects a `() -> Boolean`, and each invoke repeats the same call.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Boolean-returning twin of OpenChannelGroupUnitAction; both pass the same arguments to
 * openOverlayChannelGroup, with group last.
 */
internal class OpenOverlayChannelGroupAction(
    private val group: IptvChannelGroupContainer,
    private val scope: CoroutineScope,
    private val overlayChannelGroupListExpanded: MutableState<Boolean>,
    private val overlayExpandedChannelGroupKey: MutableState<String?>,
    private val selectedChannel: IptvChannel?,
    private val channelListState: LazyListState,
    private val overlayChannelFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {
    /**
     * The two MutableState arguments are passed as state objects, so each call reads and writes
     * their current values. selectedChannel is fixed when this object is built, so a later
     * selection reaches the call only through a new object.
     */
    override fun invoke(): Boolean {
        openOverlayChannelGroup(
            scope,
            overlayChannelGroupListExpanded,
            overlayExpandedChannelGroupKey,
            selectedChannel,
            channelListState,
            overlayChannelFocusRequesters,
            group
        )
        // Always true, whatever openOverlayChannelGroup does.
        return true
    }
}
