/*
 * Renders one row of the fullscreen overlay's channel list as a callable that a lazy list calls
 * with its item scope and row index; the scope is not used. The row works out which country the
 * channel belongs to, then gives a ChannelCard its selected, favorite and EPG state, plus key
 * handlers that write to MutableState holders shared with the caller. Focusing a row clears the
 * other overlays and bumps the programme-open counter. Left and right hand the row index to
 * extension functions that move focus to the group list or the programme view, and select reports
 * the choice and closes the overlay.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Tresc wiersza listy kanalow w nakladce pelnoekranowej.
 */
class ChannelListItemContent(
    private val items: List<IptvChannel>,
    private val countries: List<IptvCountry>,
    private val displayMetadata: IptvStorage.DisplayMetadata,
    private val selectedChannel: IptvChannel?,
    private val favoriteChannels: List<IptvChannel>,
    private val epgDataStatus: EpgDataStatus,
    private val hasAvailableEpgData: Boolean,
    private val overlayChannelFocusRequesters: Map<String, FocusRequester>,
    private val overlayChannelListMode: MutableState<IptvChannelListMode>,
    private val overlayCountry: MutableState<IptvCountry?>,
    private val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    private val activeOverlay: MutableState<FullscreenOverlay?>,
    private val programmeOverlayOpenRequest: MutableIntState,
    private val overlayInteractionRequest: MutableState<Any?>,
    private val bottomOverlayNavigationActive: MutableState<Boolean>,
    private val fullscreenRootFocusRequester: FocusRequester,
    private val focusedFullscreenActions: MutableState<Boolean>,
    private val focusedFullscreenAction: MutableState<FullscreenPlaybackAction?>,
    private val overlayGroupedChannelList: IptvGroupedChannelList,
    private val coroutineScope: CoroutineScope,
    private val channelListState: LazyListState,
    private val overlayChannelGroupFocusRequesters: Map<String, FocusRequester>,
    private val onChannelSelected: (IptvCountry, IptvChannel, IptvChannelListMode) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, otherwise items[index] throws IndexOutOfBoundsException.
        val channel = items[index]
        // Reading the state here ties the row to the current list mode, so a mode change
        // recomposes it.
        val channelList = overlayChannelListMode.value
        // W trybie ulubionych kraj kanalu jest szukany wsrod wszystkich krajow.
        val rowCountry = if (channelList == IptvChannelListMode.FAVORITES) {
            // The first country holding the same channelId wins: if a channel is in countries A
            // and B, A is used. If no country holds it, rowCountry is null and select only closes
            // the overlay.
            countries.firstOrNull { country ->
                country.channels.any { it.channelId == channel.channelId }
            }
        } else {
            // In the other modes the row takes the overlay's current country, which may also be
            // null.
            overlayCountry.value
        }
        // Selected and favorite compare by channelId, so different instances with the same id
        // match. A channel with no registered requester gets a fresh FocusRequester that is not in
        // the map, so the focus moves made through the map cannot reach that row.
        ChannelCard(
            channel = channel,
            metadata = displayMetadata,
            false,
            selected = channel.channelId == selectedChannel?.channelId,
            favorite = favoriteChannels.any { it.channelId == channel.channelId },
            epgDataStatus = epgDataStatus,
            hasAvailableEpgData = hasAvailableEpgData,
            focusRequester = overlayChannelFocusRequesters[channel.channelId] ?: FocusRequester(),
            onFocused = {
                countriesOverlayReadyForDrawer.value = false
                activeOverlay.value = null
                programmeOverlayOpenRequest.intValue += 1
                overlayInteractionRequest.value = null
                bottomOverlayNavigationActive.value = false
            },
            onOpenLeftRailAction = { focusAndOpenLeftRailRow(fullscreenRootFocusRequester, countriesOverlayReadyForDrawer, activeOverlay, bottomOverlayNavigationActive, focusedFullscreenActions, focusedFullscreenAction) },
            onLeft = { index.focusAndOpenChannelGroup(overlayGroupedChannelList, coroutineScope, channelListState, overlayChannelFocusRequesters, overlayChannelGroupFocusRequesters) },
            onRight = { index.focusAndOpenProgrammeForChannel(overlayGroupedChannelList, coroutineScope, channelListState, overlayChannelFocusRequesters) },
            onBack = { activeOverlay.value = null; overlayInteractionRequest.value = null },
            onSelect = {
                if (rowCountry != null) {
                    // The mode is read again at select time, while rowCountry was fixed when the
                    // row was composed.
                    onChannelSelected(rowCountry, channel, overlayChannelListMode.value)
                    // Set after the callback, so the overlay keeps the country the channel was
                    // resolved to, including one found in favorites mode.
                    overlayCountry.value = rowCountry
                }
                activeOverlay.value = null
                overlayInteractionRequest.value = null
            },
        )
    }
}
