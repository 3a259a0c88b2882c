/*
 * Renders one country card for a lazy-list position and connects its key and focus events to
 * shared overlay state. Each call reads the country at the index and gives CountryCard its
 * actions. Left goes to SelectCountryAction. Up and down go to focus actions built from the same
 * index and the countries list. Right and click set the overlay country, switch the mode to
 * COUNTRY and show the CHANNELS overlay. Every MutableState is owned by the caller, so writes here
 * reach whatever else reads those holders. Gaining focus also records the country as the drawer
 * return target and restarts the overlay timer.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

/**
 * Holds every list and state holder the card callbacks need, so one instance can serve as item
 * content for all positions. The items list decides which card renders, while the countries list
 * is what the up and down actions navigate.
 */
internal class CountryListItem(
    private val items: List<IptvCountry>,
    private val displayMetadata: IptvStorage.DisplayMetadata,
    private val selectedCountry: IptvCountry?,
    private val countryFocusRequesters: Map<String, FocusRequester>,
    private val onOpenDrawer: () -> Unit,
    private val activeOverlay: androidx.compose.runtime.MutableState<IptvFullscreenOverlay>,
    private val countriesOverlayReadyForDrawer: androidx.compose.runtime.MutableState<Boolean>,
    private val overlayCountry: androidx.compose.runtime.MutableState<IptvCountry?>,
    private val overlayChannelListMode: androidx.compose.runtime.MutableState<IptvChannelListMode>,
    private val drawerReturnCountryKey: androidx.compose.runtime.MutableState<String?>,
    private val drawerReturnChannelListMode: androidx.compose.runtime.MutableState<IptvChannelListMode>,
    private val drawerReturnPending: androidx.compose.runtime.MutableState<Boolean>,
    private val countries: List<IptvCountry>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val countryListState: LazyListState,
    private val favoritesCountryFocusRequester: FocusRequester,
    private val selectedChannel: IptvChannel?,
    private val focusedOverlayCountryKey: androidx.compose.runtime.MutableState<String?>,
    private val overlayExpandedChannelGroupKey: androidx.compose.runtime.MutableState<String?>,
    private val programmeOverlayOpenRequest: androidx.compose.runtime.MutableIntState,
    private val overlayInteractionRequest: androidx.compose.runtime.MutableState<Int>,
    private val bottomOverlayNavigationActive: androidx.compose.runtime.MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    // Runs in composition for the position being drawn. The callbacks it builds capture this
    // country and run later, on key or focus events, not during composition.
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val country = items[index]
        // The selected flag compares countryKey, so it is false whenever selectedCountry is null.
        // A key missing from countryFocusRequesters gets a new FocusRequester on each
        // recomposition that no other code holds. Right returns true to report the key as handled,
        // while click returns nothing. For the expanded group: if selectedChannel belongs to this
        // country and has group News, the key becomes iptvChannelGroupKey of News unless that
        // result is blank. If the channel belongs to another country or is null, the key is null.
        CountryCard(
            country = country,
            displayMetadata = displayMetadata,
            selected = country.countryKey == selectedCountry?.countryKey,
            focusRequester = countryFocusRequesters[country.countryKey] ?: FocusRequester(),
            onMoveLeft = SelectCountryAction(
                country = country,
                onOpenDrawer = onOpenDrawer,
                activeOverlay = activeOverlay,
                countriesOverlayReadyForDrawer = countriesOverlayReadyForDrawer,
                overlayCountry = overlayCountry,
                overlayChannelListMode = overlayChannelListMode,
                drawerReturnCountryKey = drawerReturnCountryKey,
                drawerReturnChannelListMode = drawerReturnChannelListMode,
                drawerReturnPending = drawerReturnPending
            ),
            onFocusUp = FocusPreviousCountryAction(
                index = index,
                countries = countries,
                scope = scope,
                countryListState = countryListState,
                countryFocusRequesters = countryFocusRequesters,
                favoritesCountryFocusRequester = favoritesCountryFocusRequester
            ),
            onFocusDown = FocusNextCountryAction(
                index = index,
                countries = countries,
                scope = scope,
                countryListState = countryListState,
                countryFocusRequesters = countryFocusRequesters
            ),
            onMoveRight = {
                focusedOverlayCountryKey.value = country.countryKey
                overlayCountry.value = country
                overlayChannelListMode.value = IptvChannelListMode.COUNTRY
                // Expand the selected channel's group only if that channel belongs to this country
                overlayExpandedChannelGroupKey.value = selectedChannel
                    ?.takeIf { channel -> country.channels.any { item -> item.channelId == channel.channelId } }
                    ?.group
                    ?.let(::iptvChannelGroupKey)
                    ?.takeIf(String::isNotBlank)
                showOverlay(
                    countriesOverlayReadyForDrawer,
                    activeOverlay,
                    programmeOverlayOpenRequest,
                    overlayInteractionRequest,
                    bottomOverlayNavigationActive,
                    IptvFullscreenOverlay.CHANNELS
                )
                true
            },
            onFocused = {
                focusedOverlayCountryKey.value = country.countryKey
                drawerReturnCountryKey.value = country.countryKey
                drawerReturnChannelListMode.value = IptvChannelListMode.COUNTRY
                restartOverlayTimer(activeOverlay, overlayInteractionRequest)
            },
            onClick = {
                focusedOverlayCountryKey.value = country.countryKey
                overlayCountry.value = country
                overlayChannelListMode.value = IptvChannelListMode.COUNTRY
                // Expand the selected channel's group only if that channel belongs to this country
                overlayExpandedChannelGroupKey.value = selectedChannel
                    ?.takeIf { channel -> country.channels.any { item -> item.channelId == channel.channelId } }
                    ?.group
                    ?.let(::iptvChannelGroupKey)
                    ?.takeIf(String::isNotBlank)
                showOverlay(
                    countriesOverlayReadyForDrawer,
                    activeOverlay,
                    programmeOverlayOpenRequest,
                    overlayInteractionRequest,
                    bottomOverlayNavigationActive,
                    IptvFullscreenOverlay.CHANNELS
                )
            }
        )
    }
}
