/*
 * Builds the content of one channel list item: for a given index it looks up the channel, works
 * out its playing and favorite flags and the country to report on selection, and renders a
 * ChannelCard. The shared MutableState objects (list mode, country, active overlay, expansion,
 * interaction request) are read here and handed to the action objects, which read or change them
 * when the card is focused, gets key events, collapses its group or is selected.
 * IptvFullscreenChannelItemContentType gives every index a null content type, so all items share
 * one type.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Item content of the channel list in the fullscreen overlay; renders one channel card per channel.
 */
class IptvFullscreenItemsIndexed3(private val items: List<IptvChannel>, private val countries: List<IptvCountry>, private val displayMetadata: IptvStorage.DisplayMetadata, private val selectedChannel: IptvChannel?, private val favoriteChannels: List<IptvChannel>, private val epgDataStatus: EpgDataStatus, private val hasAvailableEpgData: Boolean, private val overlayChannelFocusRequesters: Map<String, FocusRequester>, private val overlayChannelListModeDelegate: MutableState<IptvChannelListMode?>, private val overlayCountryDelegate: MutableState<IptvCountry?>, private val overlayOpenedChannelGroup: IptvChannelGroupContainer, private val coroutineScope: CoroutineScope, private val overlayChannelGroupListState: LazyListState, private val overlayGroupedChannelList: IptvGroupedChannelList, private val overlayChannelGroupFocusRequesters: Map<String, FocusRequester>, private val overlayChannelGroupListExpandedDelegate: MutableState<Boolean>, private val fullscreenRootFocusRequester: FocusRequester, private val countriesOverlayReadyForDrawerDelegate: MutableState<Boolean>, private val activeOverlayDelegate: MutableState<String?>, private val bottomOverlayNavigationActiveDelegate: MutableState<Boolean>, private val focusedFullscreenActionsDelegate: MutableState<Boolean>, private val focusedFullscreenActionDelegate: MutableState<IptvFullscreenAction?>, private val openedGroupChannels: List<IptvChannel>, private val channelListState: LazyListState, private val overlayInteractionRequestDelegate: MutableState<Int>, private val onChannelSelected: Function3<*, *, *, *>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Composes the item at index; the whole body runs inside one replaceable group so its
    // remembered slots stay paired with this item.
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = if ((changed and 0x6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
        if ((changed and 0x30) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // Skips the item entirely when the masked flags equal 0x92, with scope marked unchanged
        // (2) and index marked unchanged (16), and the composer allows skipping.
        if ((dirty and 0x93) == 0x92 && composer.skipping) { composer.skipToGroupEnd(); return }
        // Throws if index is outside items, so the list must report exactly items.size entries.
        val channel = this@IptvFullscreenItemsIndexed3.items[index]
        composer.startReplaceGroup(-407747555)
        // In FAVORITES mode the country is the first one listing a channel with the same id, or
        // null if none does; in every other mode it is the current overlay country.
        val countryForActiveMode = if (this.overlayChannelListModeDelegate.value == IptvChannelListMode.FAVORITES) countries.firstOrNull { country -> country.channels.any { it.channelId == channel.channelId } } else this.overlayCountryDelegate.value
        val playing = channel.channelId == this.selectedChannel?.channelId
        // Matched by channelId rather than by object identity; an empty favorites list gives
        // false.
        val favorite = this.favoriteChannels.any { it.channelId == channel.channelId }
        // A channel with no registered requester gets a fresh one on every composition, which no
        // other code in this class can reach.
        val focusRequester = this.overlayChannelFocusRequesters[channel.channelId] ?: FocusRequester()
        // Rebuilt on every composition.
        val onOpenGroup = ChannelGroupOpenAction(this.overlayOpenedChannelGroup, this.coroutineScope, this.overlayChannelGroupListState, this.overlayGroupedChannelList, this.overlayChannelGroupFocusRequesters, this.overlayChannelGroupListExpandedDelegate)
        // The focus handler is created once and kept across recompositions
        composer.startReplaceGroup(1095278719)
        // Created only on the first composition and then kept, so it holds the objects passed in
        // at that time.
        var rememberedFocusAction = composer.rememberedValue()
        if (rememberedFocusAction == Composer.Empty) {
            rememberedFocusAction = FullscreenRootFocusAction(this.fullscreenRootFocusRequester, this.countriesOverlayReadyForDrawerDelegate, this.activeOverlayDelegate, this.bottomOverlayNavigationActiveDelegate, this.focusedFullscreenActionsDelegate, this.focusedFullscreenActionDelegate)
            composer.updateRememberedValue(rememberedFocusAction)
        }
        @Suppress("UNCHECKED_CAST")
        val onFocusGained = rememberedFocusAction as () -> Unit
        composer.endReplaceGroup()
        // Both key handlers get this item's index so they can work out the neighbour positions in
        // openedGroupChannels and channelListState.
        val onKeyEvent = OpenedGroupChannelFocusAction(this.openedGroupChannels, index, this.coroutineScope, this.channelListState, this.overlayChannelFocusRequesters)
        val onChannelListKeyEvent = ChannelListFocusAction(this.openedGroupChannels, index, this.coroutineScope, this.channelListState, this.overlayChannelFocusRequesters)
        // The collapse handler is created once and kept across recompositions
        composer.startReplaceGroup(1095341893)
        var rememberedCollapseAction = composer.rememberedValue()
        if (rememberedCollapseAction == Composer.Empty) {
            // Like the focus handler, it is kept across recompositions and holds the state objects
            // passed in on first use.
            rememberedCollapseAction = ChannelGroupCollapseAction(this.overlayChannelGroupListExpandedDelegate, this.activeOverlayDelegate, this.overlayInteractionRequestDelegate)
            composer.updateRememberedValue(rememberedCollapseAction)
        }
        @Suppress("UNCHECKED_CAST")
        val onCollapseGroup = rememberedCollapseAction as () -> Unit
        composer.endReplaceGroup()
        ChannelCard(
            channel,
            this.displayMetadata,
            false,
            false,
            playing,
            favorite,
            this.epgDataStatus,
            this.hasAvailableEpgData,
            focusRequester,
            null,
            onOpenGroup,
            onFocusGained,
            onKeyEvent,
            onChannelListKeyEvent,
            null,
            null,
            null,
            null,
            onCollapseGroup,
            ChannelSelectAction(countryForActiveMode, this.onChannelSelected, channel, this.activeOverlayDelegate, this.overlayInteractionRequestDelegate, this.overlayCountryDelegate, this.overlayChannelListModeDelegate),
            composer,
            0x180 or (IptvStorage.DisplayMetadata.`$stable` shl 3),
            100663344,
            246280
        )
        composer.endReplaceGroup()
    }
}
