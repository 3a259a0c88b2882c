/*
 * Renders the favorites entry of the country list as a FavoriteCountryCard. It wires the card's
 * selection state, down and right navigation, click and focus-area reporting to the shared list
 * mode and expansion states.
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
 * Both onRight and onClick switch the list to FAVORITES, collapse the country list and focus the
 * first favorite channel. onRight also returns true so the right-key press counts as handled.
 */
@Composable
internal fun LazyItemScope.CountryFavoritesItem(
    favoriteChannels: List<IptvChannel>,
    favoritesCountryFocusRequester: FocusRequester,
    onOpenDrawer: () -> Unit,
    onFocusChanged: (IptvFocusTarget) -> Unit,
    channelListMode: MutableState<IptvChannelListMode>,
    countryListExpanded: MutableState<Boolean>,
    countries: List<IptvCountry>,
    scope: CoroutineScope,
    countryListState: LazyListState,
    countryFocusRequesters: Map<String, FocusRequester>,
    favoriteListChannelFocusRequesters: Map<String, FocusRequester>
) {
    // onDown passes a null requester when countries is empty or the first country key has no entry
    // in countryFocusRequesters. onResetFocusArea is remembered on onFocusChanged, so the same
    // lambda survives recomposition until that callback changes.
    FavoriteCountryCard(
        selected = channelListMode.value == IptvChannelListMode.FAVORITES,
        favoriteChannelCount = favoriteChannels.size,
        showFavoritesCountry = true,
        countryListExpanded = countryListExpanded.value,
        focusRequester = favoritesCountryFocusRequester,
        onOpenDrawer = onOpenDrawer,
        onDown = {
            // Index 1 is the first country row below the favorites card.
            requestLazyListItemFocus(scope, countryListState, 1, countries.firstOrNull()?.countryKey?.let { countryFocusRequesters[it] })
        },
        onRight = {
            channelListMode.value = IptvChannelListMode.FAVORITES
            countryListExpanded.value = false
            focusFirstFavoriteChannel(scope, favoriteChannels, favoriteListChannelFocusRequesters)
            true
        },
        onResetFocusArea = remember(onFocusChanged) {
            { onFocusChanged(IptvFocusTarget(IptvFocusArea.FAVORITES, "country_favorites")) }
        },
        onClick = {
            channelListMode.value = IptvChannelListMode.FAVORITES
            countryListExpanded.value = false
            focusFirstFavoriteChannel(scope, favoriteChannels, favoriteListChannelFocusRequesters)
        }
    )
}
