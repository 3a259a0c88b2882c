/*
 * Renders one row of the fullscreen overlay's channel-group list as a ChannelGroupCard tied to
 * shared state holders and two LazyListStates: one for the group list and one for the channels of
 * the opened group. Focusing a row expands the group list and clears the other overlays. Up and
 * down scroll the group list to the neighbor row and only then request its focus, and they return
 * whether a neighbor existed so the card can treat the key as consumed. Select and select-right
 * mark the group as expanded, collapse the group list, and move focus into the channel list: to
 * the selected channel if this group contains it, otherwise to the top and the group's first
 * channel.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tresc wiersza listy grup kanalow w nakladce pelnoekranowej.
 */
class GroupListItemContent(
    private val items: List<IptvChannelGroupContainer>,
    private val openedGroup: IptvChannelGroupContainer,
    private val overlayChannelGroupFocusRequesters: Map<String, FocusRequester>,
    private val overlayChannelGroupListExpanded: MutableState<Boolean>,
    private val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    private val activeOverlay: MutableState<FullscreenOverlay?>,
    private val programmeOverlayOpenRequest: MutableIntState,
    private val overlayInteractionRequest: MutableState<Any?>,
    private val bottomOverlayNavigationActive: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val overlayExpandedChannelGroupKey: MutableState<Any?>,
    private val selectedChannel: IptvChannel?,
    private val channelListState: LazyListState,
    private val overlayChannelFocusRequesters: Map<String, FocusRequester>,
    private val overlayGroupedChannelList: IptvGroupedChannelList,
    private val overlayChannelGroupListState: LazyListState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, otherwise items[index] throws.
        val group = items[index]
        ChannelGroupCard(
            group = group,
            selected = group.key == openedGroup.key,
            collapsed = !overlayChannelGroupListExpanded.value,
            focusRequester = overlayChannelGroupFocusRequesters[group.key] ?: FocusRequester(),
            onFocused = {
                overlayChannelGroupListExpanded.value = true
                countriesOverlayReadyForDrawer.value = false
                activeOverlay.value = null
                programmeOverlayOpenRequest.intValue += 1
                overlayInteractionRequest.value = null
                bottomOverlayNavigationActive.value = false
            },
            onSelectAndRight = {
                coroutineScope.launch {
                    // The expanded key and the collapsed flag are written inside the coroutine,
                    // before any scroll starts.
                    overlayExpandedChannelGroupKey.value = group.key
                    overlayChannelGroupListExpanded.value = false
                    // If no channel is selected, or this group does not contain it, control falls
                    // through to the top-of-list path below.
                    selectedChannel?.let { channel ->
                        group.channels.indexOfFirst { it.channelId == channel.channelId }
                            .takeIf { it >= 0 }
                            ?.let { channelIndex ->
                                channelListState.animateScrollToItem(channelIndex)
                                // Focus is requested only after the suspend scroll finishes. With
                                // no requester registered for the channel, nothing gains focus,
                                // but the fallback is still skipped.
                                overlayChannelFocusRequesters[channel.channelId]?.requestFocus()
                                // This return ends the coroutine, so the list is not reset to the
                                // top.
                                return@launch
                            }
                    }
                    // Jumps without animation, e.g. when opening a group that does not contain the
                    // playing channel.
                    channelListState.scrollToItem(0)
                    group.channels.firstOrNull()?.let { firstChannel ->
                        overlayChannelFocusRequesters[firstChannel.channelId]?.requestFocus()
                    }
                }
                true
            },
            onUp = {
                val previousGroup = overlayGroupedChannelList.groups.getOrNull(index - 1)
                if (previousGroup != null) {
                    // Neighbors are looked up by index in overlayGroupedChannelList.groups, not in
                    // items, so both lists are expected to share order.
                    coroutineScope.launch {
                        // For index 3, this scrolls to row 2 and then focuses that group's
                        // requester. At index 0, getOrNull returns null and the handler returns
                        // false.
                        overlayChannelGroupListState.animateScrollToItem(index - 1)
                        overlayChannelGroupFocusRequesters[previousGroup.key]?.requestFocus()
                    }
                }
                previousGroup != null
            },
            onDown = {
                val nextGroup = overlayGroupedChannelList.groups.getOrNull(index + 1)
                if (nextGroup != null) {
                    coroutineScope.launch {
                        // At the last index, getOrNull(index + 1) is null, so nothing is launched
                        // and false is returned.
                        overlayChannelGroupListState.animateScrollToItem(index + 1)
                        overlayChannelGroupFocusRequesters[nextGroup.key]?.requestFocus()
                    }
                }
                nextGroup != null
            },
            onBackTop = {
                overlayChannelGroupListExpanded.value = false
                activeOverlay.value = null
                overlayInteractionRequest.value = null
            },
            onSelect = {
                overlayExpandedChannelGroupKey.value = group.key
                overlayChannelGroupListExpanded.value = false
                selectedChannel?.let { channel ->
                    group.channels.indexOfFirst { it.channelId == channel.channelId }
                        .takeIf { it >= 0 }
                        ?.let { channelIndex ->
                            coroutineScope.launch {
                                // Unlike onSelectAndRight, the state writes above happen right
                                // away, and only the scroll and focus run in the coroutine.
                                channelListState.animateScrollToItem(channelIndex)
                                overlayChannelFocusRequesters[channel.channelId]?.requestFocus()
                            }
                            // This leaves the onSelect lambda at once, so the top-of-list
                            // coroutine below is never launched for a group that holds the
                            // selected channel.
                            return@ChannelGroupCard
                        }
                }
                coroutineScope.launch {
                    // The fallback for an empty group scrolls to the top and focuses nothing,
                    // because firstOrNull returns null.
                    channelListState.scrollToItem(0)
                    group.channels.firstOrNull()?.let { channel ->
                        overlayChannelFocusRequesters[channel.channelId]?.requestFocus()
                    }
                }
            },
        )
    }
}
