/*
 * Draws one channel row as a ChannelCard and wires remote-control navigation for it. The class
 * holds the list states, the focus requester maps keyed by channelId and the shared
 * channelGroupListExpanded flag; invoke runs once per lazy-list index. Up and down handlers take
 * the neighbouring channel from openedGroupChannels, scroll channelListState until the matching
 * map has an entry for it, then request focus. Forward returns focus to the opened group's row in
 * the group column, and backward switches between the card and its favourite button. Each handler
 * returns true when it takes the key and false to let it pass on.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class IptvCountryChannelItem(
    private val items: List<IptvChannel>,
    private val displayMetadata: IptvStorage.DisplayMetadata,
    private val selectedChannel: IptvChannel?,
    private val favoriteChannelIds: Set<String>,
    private val epgDataStatus: EpgDataStatus,
    private val hasAvailableEpgData: Boolean,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val channelFavoriteFocusRequesters: Map<String, FocusRequester>,
    private val onChannelFavoriteClick: (channel: IptvChannel, isFavorite: Boolean) -> Unit,
    private val onFocusChanged: (Any?) -> Unit,
    private val onChannelClick: (channel: IptvChannel) -> Unit,
    private val scope: CoroutineScope,
    private val channelGroupListState: LazyListState,
    private val openedGroupIndex: Int,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
    private val openedChannelGroup: IptvChannelGroupContainer,
    private val channelGroupListExpanded: MutableState<Boolean>,
    private val openedGroupChannels: List<IptvChannel>,
    private val channelListState: LazyListState,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The card's channel comes from items, but the neighbours come from openedGroupChannels at
        // index - 1 and index + 1, so both lists must hold the same channels in the same order.
        val channel =
            items[index]
        // A channel with no entry in channelFocusRequesters gets a fresh FocusRequester that no
        // other handler can reach.
        ChannelCard(
            channel = channel,
            isPlaying = channel.channelId == selectedChannel?.channelId,
            isFavorite = channel.channelId in favoriteChannelIds,
            epgDataStatus = epgDataStatus,
            hasAvailableEpgData = hasAvailableEpgData,
            focusRequester = channelFocusRequesters[channel.channelId] ?: FocusRequester(),
            favoriteFocusRequester = channelFavoriteFocusRequesters[channel.channelId],
            autoFocus = false,
            onForward = {
                scope.launch {
                    // The group list is scrolled only when the opened group has no requester yet;
                    // a negative openedGroupIndex skips the scroll.
                    if (openedGroupIndex >= 0 && !channelGroupFocusRequesters.containsKey(openedChannelGroup.key)) {
                        channelGroupListState.scrollToItem(openedGroupIndex)
                    }
                    channelGroupFocusRequesters[openedChannelGroup.key]?.let { requestFocusSafely(it) }
                    // The flag is cleared after the focus request, once the group row has been
                    // asked to take focus.
                    channelGroupListExpanded.value = false
                }
                true
            },
            onBackward = {
                val favoriteFocusRequester = channelFavoriteFocusRequesters[channel.channelId]
                if (favoriteFocusRequester != null) {
                    // Backward leaves the channel card for its own favourite button.
                    requestFocusSafely(favoriteFocusRequester)
                    true
                } else {
                    // Without a favourite requester the key is not consumed.
                    false
                }
            },
            onPrevious = {
                if (index > 0) {
                    scope.launch {
                        // Each pass scrolls up 250 pixels and checks again; for example, at index
                        // 5 it repeats until channel 4's id is in the map.
                        while (!channelFocusRequesters.containsKey(openedGroupChannels[index - 1].channelId)) {
                            channelListState.animateScrollBy(-250f)
                        }
                        channelFocusRequesters[openedGroupChannels[index - 1].channelId]?.let { requestFocusSafely(it) }
                    }
                    // True is returned at once, while the scroll and focus finish later in the
                    // coroutine.
                    true
                } else {
                    false
                }
            },
            onNext = {
                if (index < openedGroupChannels.lastIndex) {
                    // With 10 channels, lastIndex is 9, so index 9 returns false and the key
                    // passes on.
                    scope.launch {
                        while (!channelFocusRequesters.containsKey(openedGroupChannels[index + 1].channelId)) {
                            // Same wait as above, scrolling down 250 pixels per pass until the
                            // next channel's requester exists.
                            channelListState.animateScrollBy(250f)
                        }
                        channelFocusRequesters[openedGroupChannels[index + 1].channelId]?.let { requestFocusSafely(it) }
                    }
                    true
                } else {
                    false
                }
            },
            onFavoriteBackward = {
                val channelFocusRequester = channelFocusRequesters[channel.channelId]
                if (channelFocusRequester != null) {
                    // From the favourite button, backward returns focus to the channel card of the
                    // same row.
                    requestFocusSafely(channelFocusRequester)
                    true
                } else {
                    false
                }
            },
            onFavoriteForward = {
                if (index > 0) {
                    scope.launch {
                        // Moves between favourite buttons toward the previous channel, scrolling
                        // up until that channel's favourite requester is present.
                        while (!channelFavoriteFocusRequesters.containsKey(openedGroupChannels[index - 1].channelId)) {
                            channelListState.animateScrollBy(-250f)
                        }
                        channelFavoriteFocusRequesters[openedGroupChannels[index - 1].channelId]?.let { requestFocusSafely(it) }
                    }
                    true
                } else {
                    false
                }
            },
            onFavoriteNext = {
                if (index < openedGroupChannels.lastIndex) {
                    scope.launch {
                        // Moves to the next channel's favourite button, scrolling down until its
                        // requester is present.
                        while (!channelFavoriteFocusRequesters.containsKey(openedGroupChannels[index + 1].channelId)) {
                            channelListState.animateScrollBy(250f)
                        }
                        channelFavoriteFocusRequesters[openedGroupChannels[index + 1].channelId]?.let { requestFocusSafely(it) }
                    }
                    true
                } else {
                    false
                }
            },
            onFavoriteClick = remember(onChannelFavoriteClick, channel) {
                { isFavorite: Boolean ->
                    onChannelFavoriteClick(channel, isFavorite)
                }
            },
            onFocusChanged = remember(onFocusChanged, channel) {
                {
                    // Focusing a channel sets the flag to true; the group item passes the negation
                    // of this flag as isChannelGroupColumnExpanded, so this narrows the group
                    // column.
                    channelGroupListExpanded.value = true
                    onFocusChanged(channel)
                }
            },
            onClick = remember(onChannelClick, channel) {
                {
                    onChannelClick(channel)
                }
            },
            displayMetadata = displayMetadata,
        )
    }
}
