package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One row of the favorites list. The channel comes from items, but neighbour lookups index
 * favoriteChannels with the same index, so both lists must hold the same channels in the same
 * order.
 */
internal class IptvCountryFavoriteItemContent(
    private val items: List<IptvChannel>,
    private val displayMetadata: IptvStorage.DisplayMetadata,
    private val selectedChannel: IptvChannel?,
    private val favoriteChannelIds: Set<String>,
    private val epgDataStatus: EpgDataStatus,
    private val hasAvailableEpgData: Boolean,
    private val favoriteListChannelFocusRequesters: Map<String, FocusRequester>,
    private val favoriteListFavoriteFocusRequesters: Map<String, FocusRequester>,
    private val onChannelFavoriteClick: (IptvChannel, Boolean) -> Unit,
    private val onFocusChanged: (IptvChannel) -> Unit,
    private val onFavoriteChannelClick: (IptvChannel) -> Unit,
    private val scope: CoroutineScope,
    private val countryListExpanded: MutableState<Boolean>,
    private val favoritesCountryFocusRequester: FocusRequester,
    private val favoriteChannels: List<IptvChannel>,
    private val channelListState: LazyListState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        val metadata = displayMetadata
        val selectedChannelId = selectedChannel?.channelId
        val selected = channel.channelId == selectedChannelId
        val isFavorite = channel.channelId in favoriteChannelIds
        val epgStatus = epgDataStatus
        val hasEpgData = hasAvailableEpgData
        // Falls back to a fresh requester that is not in the map, so neighbouring rows looking up
        // this channel id find nothing to focus.
        val channelFocus = favoriteListChannelFocusRequesters[channel.channelId] ?: FocusRequester()
        val favoriteFocus = favoriteListFavoriteFocusRequesters[channel.channelId]
        val scopeVal = scope
        val countryExpanded = countryListExpanded
        val favCountryFocus = favoritesCountryFocusRequester
        val indexVal = index
        val favChannels = favoriteChannels
        val channelListStateVal = channelListState
        val favFocusReqs = favoriteListFavoriteFocusRequesters
        val favChannelFocusReqs = favoriteListChannelFocusRequesters
        val onFavoriteClick = onChannelFavoriteClick
        val onFocusChangedCb = onFocusChanged
        val onClickCb = onFavoriteChannelClick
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
                scopeVal.launch {
                    // The country list is expanded first and given 50 ms to compose, so its
                    // requester is attached before focus is requested; runCatching drops the
                    // failure if it still is not.
                    countryExpanded.value = true
                    delay(50)
                    runCatching { favCountryFocus.requestFocus() }
                }
                true
            },
            onMoveRight = {
                val key = channel.channelId
                runCatching { favFocusReqs[key]?.requestFocus() }
                true
            },
            onMoveUp = {
                scopeVal.launch {
                    // Example: from row 3 the list scrolls to row 2, then focuses
                    // favoriteChannels[2]. On row 0 nothing moves, yet the key is still consumed
                    // by returning true.
                    val target = indexVal - 1
                    if (target >= 0) {
                        val targetKey = favChannels.getOrNull(target)?.channelId
                        channelListStateVal.animateScrollToItem(target)
                        delay(50)
                        if (targetKey != null) {
                            runCatching { favChannelFocusReqs[targetKey]?.requestFocus() }
                        }
                    }
                }
                true
            },
            onMoveDown = {
                scopeVal.launch {
                    val target = indexVal + 1
                    // On the last favorite this check fails, so the list neither scrolls nor moves
                    // focus, and the key is still consumed.
                    if (target in favChannels.indices) {
                        val targetKey = favChannels.getOrNull(target)?.channelId
                        channelListStateVal.animateScrollToItem(target)
                        delay(50)
                        if (targetKey != null) {
                            runCatching { favChannelFocusReqs[targetKey]?.requestFocus() }
                        }
                    }
                }
                true
            },
            onSetFocusToFavorite = {
                runCatching { favChannelFocusReqs[channel.channelId]?.requestFocus() }
                true
            },
            onFavoriteMoveUp = {
                scopeVal.launch {
                    // Moves between favorite buttons rather than cards; at row 0 getOrNull(-1) is
                    // null, so there is no scroll.
                    val nextFavorite = favChannels.getOrNull(indexVal - 1)
                    if (nextFavorite != null) {
                        channelListStateVal.animateScrollToItem(maxOf(indexVal - 1, 0))
                        delay(50)
                        runCatching { favFocusReqs[nextFavorite.channelId]?.requestFocus() }
                    }
                }
                true
            },
            onFavoriteMoveDown = {
                scopeVal.launch {
                    // Past the last favorite getOrNull is null and nothing happens; otherwise
                    // focus lands on the next row's favorite button.
                    val nextIndex = indexVal + 1
                    val nextFavorite = favChannels.getOrNull(nextIndex)
                    if (nextIndex in favChannels.indices && nextFavorite != null) {
                        channelListStateVal.animateScrollToItem(nextIndex)
                        delay(50)
                        runCatching { favFocusReqs[nextFavorite.channelId]?.requestFocus() }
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
