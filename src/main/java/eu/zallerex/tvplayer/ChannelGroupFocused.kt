/*
 * When a group gains focus, marks the shared group list expanded first, then reports a
 * CHANNEL_GROUP focus target keyed by the group's key.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class ChannelGroupFocused(
    private val onFocusChanged: (IptvFocusTarget) -> Unit,
    private val group: IptvChannelGroupContainer,
    private val channelGroupListExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        channelGroupListExpanded.value = true
        onFocusChanged(IptvFocusTarget(IptvFocusArea.CHANNEL_GROUP, group.key))
    }
}
