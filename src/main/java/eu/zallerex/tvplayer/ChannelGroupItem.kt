/*
 * Builds one group row of the channel list by passing the top-level ChannelGroupCard a focus
 * requester and several key-handling lambdas. The lazy list puts every group first, at indices 0
 * to groups.size - 1, and the ungrouped channels after them. Because of that layout, up and down
 * step between neighboring groups, and down from the last group lands on the first ungrouped
 * channel. Two of the lambdas call openChannelGroup with the same captured state. Focus entering
 * the card is reported as a CHANNEL_GROUP target.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * groupIndex is both this group's position in groupedChannelList.groups and its lazy list index,
 * because groups come first in the list.
 */
private class ChannelGroupItem(
    private val group: IptvChannelGroupContainer,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
    private val groupOnlyMode: Boolean,
    private val onOpenDrawer: () -> Unit,
    private val countryListExpanded: MutableState<Boolean>,
    private val expandedGroupKey: String?,
    private val onExpandedGroupKeyChanged: (String?) -> Unit,
    private val scope: CoroutineScope,
    private val channelGroupListExpanded: MutableState<Boolean>,
    private val selectedChannel: IptvChannel?,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val groupedChannelList: IptvGroupedChannelList,
    private val groupIndex: Int,
    private val onFocusChanged: (IptvFocusTarget) -> Unit,
) {
    @Composable
    fun ChannelGroupCard(item: LazyItemScope) {
        // Falls back to a new requester that is not in the map when the key has no entry, so the
        // card still gets one, but neighboring rows' lookups cannot reach it.
        val groupRequester = channelGroupFocusRequesters[group.key] ?: FocusRequester()
        // Kept across recompositions and rebuilt only when groupOnlyMode or onOpenDrawer changes.
        // In group-only mode it opens the drawer, otherwise it expands the country list, and it
        // returns true in both cases.
        val onGroupActivate = remember(groupOnlyMode, onOpenDrawer) {
            {
                if (groupOnlyMode) {
                    onOpenDrawer()
                } else {
                    countryListExpanded.value = true
                }
                true
            }
        }

        // Qualified so the top-level card is called rather than this member
        eu.zallerex.tvplayer.ChannelGroupCard(
            group,
            false,
            groupRequester,
            onGroupActivate,
            {
                // Opens this group with the current expansion key, selection and list state, then
                // reports true.
                openChannelGroup(
                    expandedGroupKey = expandedGroupKey,
                    onExpandedGroupKeyChanged = onExpandedGroupKeyChanged,
                    scope = scope,
                    channelGroupListExpanded = channelGroupListExpanded,
                    selectedChannel = selectedChannel,
                    channelListState = channelListState,
                    channelFocusRequesters = channelFocusRequesters,
                    group = group,
                )
                true
            },
            {
                // From the first group, getOrNull(-1) is null, so the lambda returns false and no
                // focus request is made.
                val previousGroup = groupedChannelList.groups.getOrNull(groupIndex - 1)
                previousGroup?.let {
                    requestLazyListItemFocus(
                        scope = scope,
                        listState = channelListState,
                        index = groupIndex - 1,
                        focusRequester = channelGroupFocusRequesters[it.key],
                    )
                } ?: false
            },
            {
                // Example: with 3 groups and groupIndex 2 there is no next group, so focus goes to
                // the first ungrouped channel at list index 3. If there are no channels either,
                // the lambda returns false.
                val nextGroup = groupedChannelList.groups.getOrNull(groupIndex + 1)
                val firstChannel = groupedChannelList.ungroupedChannels.firstOrNull()
                if (nextGroup != null) {
                    requestLazyListItemFocus(
                        scope = scope,
                        listState = channelListState,
                        index = groupIndex + 1,
                        focusRequester = channelGroupFocusRequesters[nextGroup.key],
                    )
                } else if (firstChannel != null) {
                    requestLazyListItemFocus(
                        scope = scope,
                        listState = channelListState,
                        index = groupedChannelList.groups.size,
                        focusRequester = channelFocusRequesters[firstChannel.channelId],
                    )
                } else {
                    false
                }
            },
            {
                // Records this group's key as the focused CHANNEL_GROUP target.
                onFocusChanged(IptvFocusTarget(IptvFocusArea.CHANNEL_GROUP, group.key))
            },
            {
                // Makes the same openChannelGroup call as the earlier lambda, but yields no
                // Boolean.
                openChannelGroup(
                    expandedGroupKey = expandedGroupKey,
                    onExpandedGroupKeyChanged = onExpandedGroupKeyChanged,
                    scope = scope,
                    channelGroupListExpanded = channelGroupListExpanded,
                    selectedChannel = selectedChannel,
                    channelListState = channelListState,
                    channelFocusRequesters = channelFocusRequesters,
                    group = group,
                )
            },
        )

    }
}
