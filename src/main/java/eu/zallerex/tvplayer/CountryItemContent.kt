/*
 * Renders one country row of a lazy list as a CountryCard and binds its keys to action objects. Up
 * and Down pass the row index and the countries list to the previous and next focus actions, and
 * Up also gets the favorites requester. Right builds a CountrySelectAction from the selected
 * country, grouped channel list, opened group and channel requesters, and a click goes through
 * CountryClickAction. The mode and drawer-expanded flags are MutableState values shared with those
 * actions. The card reads them while composing, so their writes update its selected and
 * drawerOpenedBySelected flags on recomposition.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the card's actions need, so the lazy list can call one object for each row.
 * items is what index reads, while countries is the list handed to Up and Down navigation; the two
 * are separate parameters, and nothing here checks that they match.
 */
internal class CountryItemContent(
    private val items: List<IptvCountry>,
    private val displayMetadata: IptvStorage.DisplayMetadata,
    private val selectedCountry: IptvCountry?,
    private val countryFocusRequesters: Map<String, FocusRequester>,
    private val onOpenDrawer: () -> Unit,
    private val channelListModeDelegate: MutableState<IptvChannelListMode>,
    private val countryListExpandedDelegate: MutableState<Boolean>,
    private val countries: List<IptvCountry>,
    private val scope: CoroutineScope,
    private val countryListState: LazyListState,
    private val favoritesCountryFocusRequester: FocusRequester,
    private val onCountryClick: (IptvCountry) -> Unit,
    private val groupedChannelList: IptvGroupedChannelList,
    private val openedChannelGroup: IptvChannelGroupContainer?,
    private val preferredChannelRequester: FocusRequester,
    private val channelGroupFocusRequesters: Map<String, FocusRequester>,
    private val channelFocusRequesters: Map<String, FocusRequester>,
    private val selectedChannel: IptvChannel?,
    private val onFocusChanged: (IptvFocusTarget) -> Unit
) {
    /**
     * Builds a fresh set of action objects each time it composes, capturing the current selection,
     * lists and requesters.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside items, so items must be the list the lazy list was sized
        // from.
        val country = items[index]

        // A card is selected only in country mode and when its key equals the selected country's,
        // so with no selected country none is. A country missing from countryFocusRequesters gets
        // a new FocusRequester that the map does not hold, so neighbouring cards cannot move focus
        // to it. Focus reports the country; Left opens the drawer.
        CountryCard(
            country = country,
            displayMetadata = displayMetadata,
            selected = channelListModeDelegate.value == IptvChannelListMode.COUNTRY &&
                country.countryKey == selectedCountry?.countryKey,
            enabled = true,
            drawerOpenedBySelected = countryListExpandedDelegate.value,
            focusRequester = countryFocusRequesters[country.countryKey] ?: FocusRequester(),
            onMoveLeft = onOpenDrawer,
            onFocusUp = PreviousCountryFocusAction(
                index, countries, scope, countryListState, countryFocusRequesters,
                favoritesCountryFocusRequester
            ),
            onFocusDown = NextCountryFocusAction(index, countries, scope, countryListState, countryFocusRequesters),
            onMoveRight = CountrySelectAction(
                country,
                selectedCountry,
                onCountryClick,
                scope,
                channelListModeDelegate,
                countryListExpandedDelegate,
                groupedChannelList,
                openedChannelGroup,
                preferredChannelRequester,
                channelGroupFocusRequesters,
                channelFocusRequesters,
                selectedChannel
            ),
            onFocused = CountryFocusCallback(onFocusChanged, country),
            onClick = CountryClickAction(
                onCountryClick,
                country,
                channelListModeDelegate,
                countryListExpandedDelegate
            )
        )
    }
}
