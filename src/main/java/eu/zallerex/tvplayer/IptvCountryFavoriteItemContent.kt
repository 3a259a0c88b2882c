/*
 * Draws one row of a lazy list of favourite channels as a ChannelCard and turns D-pad moves into
 * focus changes. Each invoke call picks the channel by index, works out its selected and favourite
 * state from channel ids, and looks up that channel's focus requesters by channelId. Up and down
 * moves scroll channelListState to the next index, wait 50 ms, and then focus that neighbour's
 * requester. The neighbour is found through favoriteChannels, not items, so both lists must share
 * the same order. Moving left opens the country list and focuses its favourites entry.
 */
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
 * Holds one set of list state and callbacks that serves every row; only the index passed to invoke
 * changes per row.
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
    /**
     * Called once per row with the list item scope; all move handlers return true at once, while
     * any scroll and focus work runs later in scope.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        val selectedChannelId = selectedChannel?.channelId
        val selected = channel.channelId == selectedChannelId
        val isFavorite = channel.channelId in favoriteChannelIds
        // A channel missing from the map gets a fresh requester that is not in the map, so
        // neighbouring rows' lookups cannot reach it.
        val channelFocus = favoriteListChannelFocusRequesters[channel.channelId] ?: FocusRequester()
        // May be null when the channel has no favourite requester; it is passed to the card as is.
        val favoriteFocus = favoriteListFavoriteFocusRequesters[channel.channelId]
        ChannelCard(
            channel = channel,
            displayMetadata = displayMetadata,
            showGroup = false,
            showFavoriteActions = false,
            selected = selected,
            isFavorite = isFavorite,
            epgDataStatus = epgDataStatus,
            hasAvailableEpgData = hasAvailableEpgData,
            focusRequester = channelFocus,
            favoriteFocusRequester = favoriteFocus,
            onMoveLeft = {
                scope.launch {
                    // Opens the list first; the 50 ms wait lets it compose before focus is
                    // requested, and runCatching drops the failure if the requester is not
                    // attached yet.
                    countryListExpanded.value = true
                    delay(50)
                    runCatching { favoritesCountryFocusRequester.requestFocus() }
                }
                true
            },
            onMoveRight = {
                val key = channel.channelId
                runCatching { favoriteListFavoriteFocusRequesters[key]?.requestFocus() }
                true
            },
            onMoveUp = {
                scope.launch {
                    // At index 0 the target is -1, so nothing moves. At index 3 the list scrolls
                    // to 2 and focuses favoriteChannels[2]'s channel requester.
                    val target = index - 1
                    if (target >= 0) {
                        val targetKey = favoriteChannels.getOrNull(target)?.channelId
                        channelListState.animateScrollToItem(target)
                        delay(50)
                        if (targetKey != null) {
                            runCatching { favoriteListChannelFocusRequesters[targetKey]?.requestFocus() }
                        }
                    }
                }
                true
            },
            onMoveDown = {
                scope.launch {
                    // On the last row the target is out of range, so no scroll or focus happens.
                    val target = index + 1
                    if (target in favoriteChannels.indices) {
                        val targetKey = favoriteChannels.getOrNull(target)?.channelId
                        channelListState.animateScrollToItem(target)
                        delay(50)
                        if (targetKey != null) {
                            runCatching { favoriteListChannelFocusRequesters[targetKey]?.requestFocus() }
                        }
                    }
                }
                true
            },
            onSetFocusToFavorite = {
                runCatching { favoriteListChannelFocusRequesters[channel.channelId]?.requestFocus() }
                true
            },
            onFavoriteMoveUp = {
                scope.launch {
                    // Moves focus between favourite requesters rather than channel ones; at index
                    // 0 getOrNull(-1) is null, so nothing scrolls.
                    val nextFavorite = favoriteChannels.getOrNull(index - 1)
                    if (nextFavorite != null) {
                        channelListState.animateScrollToItem(maxOf(index - 1, 0))
                        delay(50)
                        runCatching { favoriteListFavoriteFocusRequesters[nextFavorite.channelId]?.requestFocus() }
                    }
                }
                true
            },
            onFavoriteMoveDown = {
                scope.launch {
                    // With five favourites, index 4 gives nextIndex 5, which is out of range, so
                    // focus stays put. Index 1 scrolls to 2 and focuses that row's favourite
                    // requester.
                    val nextIndex = index + 1
                    val nextFavorite = favoriteChannels.getOrNull(nextIndex)
                    if (nextIndex in favoriteChannels.indices && nextFavorite != null) {
                        channelListState.animateScrollToItem(nextIndex)
                        delay(50)
                        runCatching { favoriteListFavoriteFocusRequesters[nextFavorite.channelId]?.requestFocus() }
                    }
                }
                true
            },
            onToggleFavorite = {
                onChannelFavoriteClick(channel, it)
            },
            onFocused = {
                onFocusChanged(channel)
            },
            onClick = {
                onFavoriteChannelClick(channel)
            },
        )
    }
}
