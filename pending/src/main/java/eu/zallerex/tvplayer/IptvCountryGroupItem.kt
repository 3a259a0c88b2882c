/*
 * Draws one channel-group row as a ChannelGroupCard and wires remote-control navigation among
 * groups and into the channel list. Opening or moving forward picks a target channel in the group,
 * scrolls channelListState to it if it has no focus requester yet, and focuses it. Previous and
 * next move focus between neighbouring groups from groupedChannelList.groups, scrolling
 * channelGroupListState once when needed. Backward opens the drawer in group-only mode or hands
 * focus over to the country list. The column layout is driven through the shared MutableState
 * flags channelGroupListExpanded and countryListExpanded.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class IptvCountryGroupItem(
    private val items: List<IptvChannelGroupContainer>,
    private val openedChannelGroup: IptvChannelGroupContainer,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
    private val groupOnlyMode: Boolean,
    private val onOpenDrawer: () -> Unit,
    private val channelGroupListExpanded: MutableState<Boolean>,
    private val countryListExpanded: MutableState<Boolean>,
    private val expandedGroupKey: String?,
    private val onExpandedGroupKeyChanged: (String?) -> Unit,
    private val scope: CoroutineScope,
    private val selectedChannel: IptvChannel?,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val groupedChannelList: IptvGroupedChannelList,
    private val channelGroupListState: LazyListState,
    private val onFocusChanged: (Any?) -> Unit,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The row's group comes from items, while neighbours are read from
        // groupedChannelList.groups by the same index.
        val group =
            items[index]
        val isOpenedRow = group.key == openedChannelGroup.key
        // Inverted: the group column counts as expanded while channelGroupListExpanded is false.
        val isChannelGroupColumnExpanded = !channelGroupListExpanded.value
        val groupFocusRequester = channelGroupFocusRequesters[group.key] ?: FocusRequester()
        // The MutableStates are read when the lambda runs, so only groupOnlyMode and onOpenDrawer
        // need to be remember keys.
        val onBackward = remember(groupOnlyMode, onOpenDrawer) {
            {
                if (groupOnlyMode) {
                    onOpenDrawer()
                } else {
                    // Collapses this column and expands the country list in one step.
                    channelGroupListExpanded.value = false
                    countryListExpanded.value = true
                }
            }
        }
        ChannelGroupCard(
            channelGroup = group,
            isOpened = isOpenedRow,
            focusRequester = groupFocusRequester,
            onBackward = onBackward,
            onForward = {
                if (expandedGroupKey != group.key) {
                    // The key is reported only when it changes, so pressing forward again on the
                    // open group sends nothing.
                    onExpandedGroupKeyChanged(group.key)
                }
                scope.launch {
                    if (channelGroupListExpanded.value) {
                        channelGroupListExpanded.value = false
                    }
                    // Prefers the playing channel, else the first with a non-blank streamUrl; for
                    // channels [a with blank URL, c with URL] and a playing channel outside the
                    // group, c is chosen.
                    val selectedChannelFromCloseGroup = group.channels.firstOrNull { it.channelId == selectedChannel?.channelId } ?: group.channels.firstOrNull { !it.streamUrl.isNullOrBlank() }
                    if (selectedChannelFromCloseGroup != null) {
                        if (!channelFocusRequesters.containsKey(selectedChannelFromCloseGroup.channelId)) {
                            // The channel's position in group.channels is used as the item index
                            // in channelListState.
                            channelListState.scrollToItem(group.channels.indexOf(selectedChannelFromCloseGroup))
                        }
                        channelFocusRequesters[selectedChannelFromCloseGroup.channelId]?.let { requestFocusSafely(it) }
                    } else {
                        // With no playable channel the list only resets to the top and no focus is
                        // requested.
                        channelListState.scrollToItem(0)
                    }
                }
            },
            onPrevious = {
                if (index > 0) {
                    // The neighbour's key is read before launching, from the index captured for
                    // this row.
                    val previousGroupKey = groupedChannelList.groups[index - 1].key
                    scope.launch {
                        // Unlike the channel rows, a single scrollToItem is used instead of a
                        // scroll loop.
                        if (!channelGroupFocusRequesters.containsKey(previousGroupKey)) {
                            channelGroupListState.scrollToItem(index - 1)
                        }
                        channelGroupFocusRequesters[previousGroupKey]?.let { requestFocusSafely(it) }
                    }
                }
            },
            onNext = {
                if (index < groupedChannelList.groups.lastIndex) {
                    val nextGroupKey = groupedChannelList.groups[index + 1].key
                    scope.launch {
                        if (!channelGroupFocusRequesters.containsKey(nextGroupKey)) {
                            channelGroupListState.scrollToItem(index + 1)
                        }
                        channelGroupFocusRequesters[nextGroupKey]?.let { requestFocusSafely(it) }
                    }
                }
            },
            onFocusChanged = {
                channelGroupListExpanded.value = false
                onFocusChanged(group)
            },
            isChannelGroupColumnExpanded = isChannelGroupColumnExpanded,
            onOpen = {
                if (expandedGroupKey != group.key) {
                    onExpandedGroupKeyChanged(group.key)
                }
                scope.launch {
                    if (channelGroupListExpanded.value) {
                        channelGroupListExpanded.value = false
                    }
                    // Same target choice as forward: the playing channel in this group, else the
                    // first channel with a usable stream URL.
                    val selectedChannelFromOpenGroup = group.channels.firstOrNull { it.channelId == selectedChannel?.channelId } ?: group.channels.firstOrNull { !it.streamUrl.isNullOrBlank() }
                    if (selectedChannelFromOpenGroup != null) {
                        if (!channelFocusRequesters.containsKey(selectedChannelFromOpenGroup.channelId)) {
                            channelListState.scrollToItem(group.channels.indexOf(selectedChannelFromOpenGroup))
                        }
                        channelFocusRequesters[selectedChannelFromOpenGroup.channelId]?.let { requestFocusSafely(it) }
                    } else {
                        channelListState.scrollToItem(0)
                    }
                }
            },
        )
    }
}
