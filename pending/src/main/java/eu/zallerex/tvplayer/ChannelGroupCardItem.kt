/*
 * Draws one channel-group card in the fullscreen channel overlay's lazy list and connects its
 * callbacks to the shared overlay states. On each pass it either skips or builds the card's
 * handlers: showing countries, opening the group, moving focus to a neighbouring item, and
 * restarting the overlay timer. The countries and timer handlers are kept in the composer's
 * remembered slots across passes, while the others are rebuilt every time. Focus moves assume
 * group cards come first in the list, so group i sits at lazy index i and ungrouped channels
 * follow.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * groupIndex is this group's position in overlayGroupedChannelList.groups, which is also its lazy
 * list index.
 */
internal class ChannelGroupCardItem(
    private val group: IptvChannelGroupContainer,
    private val overlayChannelGroupFocusRequesters: Map<String, FocusRequester>,
    private val focusedOverlayCountryKey: MutableState<String?>,
    private val overlayChannelListMode: MutableState<IptvChannelListMode>,
    private val overlayCountry: MutableState<IptvCountry?>,
    private val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    private val activeOverlay: MutableState<IptvFullscreenOverlay?>,
    private val programmeOverlayOpenRequest: MutableIntState,
    private val overlayInteractionRequest: MutableState<Int>,
    private val bottomOverlayNavigationActive: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val overlayChannelGroupListExpanded: MutableState<Boolean>,
    private val overlayExpandedChannelGroupKey: MutableState<String?>,
    private val selectedChannel: IptvChannel?,
    private val channelListState: LazyListState,
    private val overlayChannelFocusRequesters: Map<String, FocusRequester>,
    private val overlayGroupedChannelList: IptvGroupedChannelList,
    private val groupIndex: Int,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // When this check passes, the earlier output is kept and no handler is rebuilt.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val channelGroup = group
            // A group with no registered requester gets a new FocusRequester on each pass, so
            // neighbours looking it up by key find nothing.
            val focusRequester = overlayChannelGroupFocusRequesters[channelGroup.key] ?: FocusRequester()
            composer.startReplaceGroup(1094741838)
            // The countries handler captures these three states, so it is rebuilt only when one of
            // them differs from the stored value or when the slot is still empty.
            val countriesInvalid = composer.changed(focusedOverlayCountryKey) or
                composer.changed(overlayChannelListMode) or
                composer.changed(overlayCountry)
            var rememberedActions = composer.rememberedValue()
            if (countriesInvalid || rememberedActions === Composer.Empty) {
                // Outside COUNTRY mode the focused country key is cleared before showOverlay runs,
                // and the handler always returns true.
                rememberedActions = {
                    // В режиме стран фокус возвращается на текущую страну
                    focusedOverlayCountryKey.value =
                        if (overlayChannelListMode.value == IptvChannelListMode.COUNTRY) overlayCountry.value?.countryKey else null
                    showOverlay(countriesOverlayReadyForDrawer, activeOverlay, programmeOverlayOpenRequest, overlayInteractionRequest, bottomOverlayNavigationActive, IptvFullscreenOverlay.COUNTRIES)
                    true
                }
                composer.updateRememberedValue(rememberedActions)
            }
            @Suppress("UNCHECKED_CAST")
            val actions = rememberedActions as () -> Boolean
            composer.endReplaceGroup()
            // Not remembered, so it is rebuilt on every pass; it returns true once
            // openOverlayChannelGroup has run.
            val groupActions = {
                openOverlayChannelGroup(scope, overlayChannelGroupListExpanded, overlayExpandedChannelGroupKey, selectedChannel, channelListState, overlayChannelFocusRequesters, group)
                true
            }
            // Moves focus to the previous group card at lazy index groupIndex - 1; for the first
            // group getOrNull(-1) is null and false is returned.
            val fallback = {
                val list = overlayGroupedChannelList
                val currentIndex = groupIndex
                val previousGroup = list.groups.getOrNull(currentIndex - 1)
                if (previousGroup != null) {
                    requestLazyListItemFocus(
                        scope = scope,
                        listState = channelListState,
                        targetIndex = currentIndex - 1,
                        focusRequester = overlayChannelGroupFocusRequesters[previousGroup.key],
                    )
                } else {
                    false
                }
            }
            // Returns the result of the focus request, or false when neither a later group nor an
            // ungrouped channel exists.
            val fallback2 = {
                val list = overlayGroupedChannelList
                val currentIndex = groupIndex
                val nextGroup = list.groups.getOrNull(currentIndex + 1)
                val firstChannel = list.ungroupedChannels.firstOrNull()
                // После последней группы фокус переходит на первый канал без группы
                if (nextGroup != null) {
                    requestLazyListItemFocus(
                        scope = scope,
                        listState = channelListState,
                        targetIndex = currentIndex + 1,
                        focusRequester = overlayChannelGroupFocusRequesters[nextGroup.key],
                    )
                } else if (firstChannel != null) {
                    // Example: with 3 groups and groupIndex 2, getOrNull(3) is null, so the first
                    // ungrouped channel is targeted at lazy index 3.
                    requestLazyListItemFocus(
                        scope = scope,
                        listState = channelListState,
                        targetIndex = list.groups.size,
                        focusRequester = overlayChannelFocusRequesters[firstChannel.channelId],
                    )
                } else {
                    false
                }
            }
            composer.startReplaceGroup(1094863349)
            var rememberedTimer = composer.rememberedValue()
            // This handler checks no inputs for changes, so it is created only while the slot is
            // empty and then reused on later passes.
            if (rememberedTimer === Composer.Empty) {
                rememberedTimer = { restartOverlayTimer(activeOverlay, overlayInteractionRequest) }
                composer.updateRememberedValue(rememberedTimer)
            }
            @Suppress("UNCHECKED_CAST")
            val restartOverlayTimer = rememberedTimer as () -> Unit
            composer.endReplaceGroup()
            // onFocused calls the same openOverlayChannelGroup as onOpenGroup, so giving a card
            // focus has the same effect as opening it.
            ChannelGroupCard(
                group = channelGroup,
                selected = false,
                focusRequester = focusRequester,
                onShowCountries = actions,
                onOpenGroup = groupActions,
                onFocusPrevious = fallback,
                onFocusNext = fallback2,
                onRestartTimer = restartOverlayTimer,
                onFocused = {
                    openOverlayChannelGroup(scope, overlayChannelGroupListExpanded, overlayExpandedChannelGroupKey, selectedChannel, channelListState, overlayChannelFocusRequesters, group)
                },
                modifier = false,
                composer = composer,
                changed = 0xc00038,
                changed1 = 512,
            )
        }
    }
}
