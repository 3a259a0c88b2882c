/*
 * Moves focus down to the next favorite's favorite requester, using favorite positions directly as
 * lazy list indices.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FavoriteMoveDownSilentAction(
    private val index: Int,
    private val favoriteChannels: List<IptvChannel>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val favoriteListFavoriteFocusRequesters: Map<String, FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (index < favoriteChannels.lastIndex) {
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = index + 1,
                focusRequester = favoriteListFavoriteFocusRequesters[favoriteChannels[index + 1].channelId],
            )
        }
        // Unlike FavoriteMoveDownAction, this returns true even at the last favorite, where no
        // request is made.
        return true
    }
}
