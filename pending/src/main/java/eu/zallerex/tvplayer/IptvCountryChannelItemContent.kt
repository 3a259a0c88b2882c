/*
 * Draws one row of a lazy channel list as a ChannelCard and wires its remote-key navigation.
 * invoke reads the channel at the given index, works out the selected and favorite flags, and
 * looks up the card and favorite-button focus requesters by channelId. Left either opens the
 * drawer or flips the shared country-list expanded state. Up and down launch coroutines in scope
 * that scroll the shared LazyListState to the neighbouring row, pause 50 ms, and then request
 * focus on that row's card, favorite button or group header. Every directional handler returns
 * true, also when it moves focus nowhere.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One row of the country channel list. The channel comes from items, while navigation indexes
 * groupedChannelList.items and firstIndices with the same index, so they must line up with items.
 */
private class IptvCountryChannelItemContent(
    private val items: List<IptvChannel>,
    private val displayMetadata: IptvStorage.DisplayMetadata,
    private val selectedChannel: IptvChannel?,
    private val favoriteChannelIds: Set<String>,
    private val epgDataStatus: EpgDataStatus,
    private val hasAvailableEpgData: Boolean,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val channelFavoriteFocusRequesters: Map<String, FocusRequester>,
    private val groupOnlyMode: Boolean,
    private val onOpenDrawer: () -> Unit,
    private val onChannelFavoriteClick: (IptvChannel, Boolean) -> Unit,
    private val onFocusChanged: (IptvChannel) -> Unit,
    private val onChannelClick: (IptvChannel) -> Unit,
    private val channelListModeDelegate: MutableState<IptvChannelListMode>,
    private val countryListExpandedDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val groupedChannelList: IptvGroupedChannelList,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Implements the LazyItemScope.(Int) -> Unit function type, so an instance can be passed
     * directly as the per-index item content; index selects the row.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        val metadata = displayMetadata
        // Read as state, so a mode change recomposes the row; the selected highlight shows only in
        // COUNTRY mode.
        val channelMode by channelListModeDelegate
        val selected = channelMode == IptvChannelListMode.COUNTRY &&
            channel.channelId == selectedChannel?.channelId
        val isFavorite = channel.channelId in favoriteChannelIds
        val epgStatus = epgDataStatus
        val hasEpgData = hasAvailableEpgData
        // A channel with no entry in the map gets a new FocusRequester that is never stored, so
        // the other rows' move handlers cannot reach this card.
        val channelFocus = channelFocusRequesters[channel.channelId] ?: FocusRequester()
        // May be null when the channel has no favorite requester; ChannelCard receives the null
        // unchanged.
        val favoriteFocus = channelFavoriteFocusRequesters[channel.channelId]
        // The handlers below capture these locals rather than reading the class properties.
        val indexVal = index
        val scopeVal = scope
        val groupModeVal = groupOnlyMode
        val openDrawer = onOpenDrawer
        val countryExpandedDelegate = countryListExpandedDelegate
        // channelFocusReqs holds the favorite-button requesters and channelFocusReqsMap the card
        // requesters; keep the two apart.
        val channelFocusReqs = channelFavoriteFocusRequesters
        val channelListStateVal = channelListState
        val groupedListVal = groupedChannelList
        val channelFocusReqsMap = channelFocusRequesters
        val groupFocusReqs = channelGroupFocusRequesters
        val onFavoriteClick = onChannelFavoriteClick
        val onFocusChangedCb = onFocusChanged
        val onClickCb = onChannelClick
        // showGroup and showFavoriteActions are both false for every row in this list.
        ChannelCard(
            channel = channel,
            displayMetadata = metadata,
            showGroup = false,
            showFavoriteActions = false,
            selected = selected,
            isFavorite = isFavorite,
            epgDataStatus = epgStatus,
            hasAvailableEpgData = hasEpgData,
            focusRequester = channelFocus,
            favoriteFocusRequester = favoriteFocus,
            onMoveLeft = {
                if (groupModeVal) {
                    // In group-only mode Left opens the drawer instead of toggling the country
                    // list.
                    openDrawer()
                } else {
                    // Flips the shared expanded flag, so pressing Left twice restores the original
                    // state.
                    countryExpandedDelegate.value = !countryExpandedDelegate.value
                }
                true
            },
            onMoveRight = {
                val channelId = channel.channelId
                runCatching {
                    // Moves focus from the card to the same row's favorite button; runCatching
                    // swallows any exception from requestFocus, so a missing or unattached
                    // requester leaves focus unchanged.
                    channelFocusReqs[channelId]?.requestFocus()
                }
                true
            },
            onMoveUp = {
                scopeVal.launch {
                    // From row 5, previousIndex is 4, which becomes both the scroll target and the
                    // lookup index into firstIndices and items.
                    val previousIndex = indexVal - 1
                    // Row 0 ends the coroutine early; the key is still consumed.
                    if (previousIndex < 0) return@launch
                    // maxOf has no effect here, because negative values have already returned.
                    channelListStateVal.animateScrollToItem(index = maxOf(previousIndex, 0))
                    delay(50)
                    // After the scroll and 50 ms delay, if the first visible row equals
                    // firstIndices[previousIndex], focus goes to the requester for that item's
                    // groupName instead of the channel card.
                    val firstVisibleListIndex = channelListStateVal.firstVisibleItemIndex
                    if (firstVisibleListIndex == groupedListVal.firstIndices[previousIndex]) {
                        // Group header requesters are keyed by groupName, so every row in a group
                        // resolves to the same header requester.
                        runCatching { groupFocusReqs[groupedListVal.items[previousIndex].groupName]?.requestFocus() }
                    } else {
                        // Otherwise the previous row's card takes focus, using the card requesters
                        // rather than the favorite ones.
                        runCatching { channelFocusReqsMap[groupedListVal.items[previousIndex].channel.channelId]?.requestFocus() }
                    }
                }
                true
            },
            onMoveDown = {
                if (indexVal + 1 < groupedListVal.items.size) {
                    // The bound is checked before launching anything, so on the last row Down
                    // starts no coroutine and only returns true.
                    scopeVal.launch {
                        val nextIndex = indexVal + 1
                        // nextIndex indexes groupedChannelList.items, and the same value is used
                        // as the scroll position.
                        channelListStateVal.animateScrollToItem(index = nextIndex)
                        delay(50)
                        val nextItem = groupedListVal.items[nextIndex]
                        // Down always targets the next card; unlike Up, it never checks for a
                        // group header.
                        runCatching { channelFocusReqsMap[nextItem.channel.channelId]?.requestFocus() }
                    }
                }
                true
            },
            onSetFocusToFavorite = {
                val channelId = channel.channelId
                runCatching { channelFocusReqsMap[channelId]?.requestFocus() }
                true
            },
            onFavoriteMoveUp = {
                scopeVal.launch {
                    val previousIndex = indexVal - 1
                    // Moves between favorite buttons of adjacent rows; at row 0 getOrNull(-1) is
                    // null, so nothing scrolls.
                    val previousItem = groupedListVal.items.getOrNull(previousIndex)
                    if (previousItem != null) {
                        channelListStateVal.animateScrollToItem(index = maxOf(previousIndex, 0))
                        delay(50)
                        // Uses the favorite-button requesters, so focus stays in the favorite
                        // column as it moves up.
                        runCatching { channelFocusReqs[previousItem.channel.channelId]?.requestFocus() }
                    }
                }
                true
            },
            onFavoriteMoveDown = {
                scopeVal.launch {
                    val nextIndex = indexVal + 1
                    // Past the last grouped item getOrNull returns null and focus stays put.
                    val nextItem = groupedListVal.items.getOrNull(nextIndex)
                    if (nextItem != null) {
                        channelListStateVal.animateScrollToItem(index = nextIndex)
                        delay(50)
                        // As with moving up, the next row's favorite button takes focus, not its
                        // card, after the same scroll and 50 ms pause.
                        runCatching { channelFocusReqs[nextItem.channel.channelId]?.requestFocus() }
                    }
                }
                true
            },
            onToggleFavorite = {
                onFavoriteClick(channel, it)
            },
            onFocused = {
                onFocusChangedCb(channel)
            },
            onClick = {
                onClickCb(channel)
            },
        )
    }
}
