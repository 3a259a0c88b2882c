/*
 * Builds the favourites card at the top of the country overlay and connects its key and click
 * handlers to shared overlay state. Selecting the card switches to the favourites channel list and
 * opens the channels overlay. The drawer key records favourites as the return target before it
 * opens the channel drawer. Down moves focus to the first country through
 * requestVbpCountryStepFocus, and right does the same as a click. All state lives in the
 * MutableState holders passed in, so every reader of those holders sees the changes.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Favourites entry shown above the countries in the fullscreen country overlay. */
internal class FavoriteCountryItemContent(
    val favoriteChannels: List<IptvChannel>,
    val favoritesCountryFocusRequester: FocusRequester,
    val overlayCountry: MutableState<IptvCountry?>,
    val onOpenDrawer: () -> Unit,
    val focusedOverlayCountryKey: MutableState<String?>,
    val overlayChannelListMode: MutableState<IptvChannelListMode>,
    val activeOverlay: MutableState<IptvFullscreenOverlay>,
    val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    val drawerReturnChannelListMode: MutableState<IptvChannelListMode>,
    val drawerReturnCountryKey: MutableState<String?>,
    val drawerReturnPending: MutableState<Boolean>,
    val countries: List<IptvCountry>,
    val scope: CoroutineScope,
    val countryListState: LazyListState,
    val countryFocusRequesters: Map<String, FocusRequester>,
    val selectedChannel: IptvChannel?,
    val overlayExpandedChannelGroupKey: MutableState<String?>,
    val programmeOverlayOpenRequest: MutableIntState,
    val overlayInteractionRequest: MutableState<Int>,
    val bottomOverlayNavigationActive: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        item: LazyItemScope,
    ) {
        val favoritesSelected = overlayChannelListMode.value == IptvChannelListMode.FAVORITES
        // Opens the drawer only while the countries overlay is active and ready. Clearing the
        // ready flag first makes a repeated press do nothing until the flag is set again. The
        // return mode and the current country key, which may be null, are stored before
        // onOpenDrawer runs.
        val requestChannelBrowser: () -> Unit = {
            if (activeOverlay.value == IptvFullscreenOverlay.COUNTRIES && countriesOverlayReadyForDrawer.value) {
                countriesOverlayReadyForDrawer.value = false
                drawerReturnChannelListMode.value = IptvChannelListMode.FAVORITES
                drawerReturnCountryKey.value = overlayCountry.value?.countryKey
                drawerReturnPending.value = true
                onOpenDrawer()
            }
        }
        // Steps from the favourites card to the first country, passing 0, 1 and 1. With no
        // countries, or with no requester for the first key, the requester passed is null.
        val focusFirstCountryAction: () -> Boolean = {
            requestVbpCountryStepFocus(
                scope,
                countryListState,
                0,
                1,
                1,
                countries.firstOrNull()?.countryKey?.let { countryFocusRequesters[it] },
            )
        }
        // Always returns true, so the key counts as handled even when the favourites list is empty
        // and nothing changes.
        val focusFavoriteChannelsAction: () -> Boolean = {
            showFavoriteChannels()
            true
        }
        FavoriteCountryCard(
            selected = favoritesSelected,
            favoriteChannelCount = favoriteChannels.size,
            focusRequester = favoritesCountryFocusRequester,
            onOpenDrawer = requestChannelBrowser,
            onDown = focusFirstCountryAction,
            onRight = focusFavoriteChannelsAction,
            onResetFocusArea = {
                focusedOverlayCountryKey.value = null
                drawerReturnChannelListMode.value = IptvChannelListMode.FAVORITES
                drawerReturnCountryKey.value = null
                restartOverlayTimer(activeOverlay, overlayInteractionRequest)
            },
            onClick = {
                showFavoriteChannels()
            },
        )
    }

    private fun showFavoriteChannels() {
        // With no favourite channels, the mode and the overlay stay as they are.
        if (favoriteChannels.isNotEmpty()) {
            overlayChannelListMode.value = IptvChannelListMode.FAVORITES
            // The selected channel counts only if a favourite has the same channelId, so its group
            // is expanded only when that channel appears in the list.
            val selectedInFavorites =
                selectedChannel?.takeIf { selected ->
                    favoriteChannels.any { favorite -> favorite.channelId == selected.channelId }
                }
            // A blank or null group key gives null, which leaves no group expanded.
            val expandedFavoriteGroup =
                selectedInFavorites?.group?.let { group ->
                    iptvChannelGroupKey(group)?.takeUnless { key -> key.isBlank() }
                }
            overlayExpandedChannelGroupKey.value = expandedFavoriteGroup
            showOverlay(
                countriesOverlayReadyForDrawer = countriesOverlayReadyForDrawer,
                activeOverlay = activeOverlay,
                programmeOverlayOpenRequest = programmeOverlayOpenRequest,
                overlayInteractionRequest = overlayInteractionRequest,
                bottomOverlayNavigationActive = bottomOverlayNavigationActive,
                overlay = IptvFullscreenOverlay.CHANNELS,
            )
        }
    }
}
