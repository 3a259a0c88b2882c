/*
 * Moves focus up to the previous favorite's favorite requester, using favorite positions as lazy
 * list indices.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class FavoriteMoveUpAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val favoriteListFavoriteFocusRequesters: Map<String, FocusRequester>,
    private val favoriteChannels: List<IptvChannel>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // At index 0 nothing is requested. Example: index 2 targets favoriteChannels[1] at list
        // index 1.
        if (index > 0) {
            requestLazyListItemFocus(
                scope = scope,
                listState = channelListState,
                index = index - 1,
                focusRequester = favoriteListFavoriteFocusRequesters[favoriteChannels[index - 1].channelId],
            )
        }
        // Returns true whether or not a request was made.
        return true
    }
}
