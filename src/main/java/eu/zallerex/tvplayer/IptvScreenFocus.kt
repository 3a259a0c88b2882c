package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Focus and overlay helpers the rows and actions of the IPTV screen share.
 */

/**
 * Focuses the row at [index] of a lazy list: at once when the row is laid out, otherwise after
 * scrolling it into view. Returns false only when there is no requester to focus.
 */
internal fun requestLazyListItemFocus(
    scope: CoroutineScope,
    listState: LazyListState,
    index: Int,
    focusRequester: FocusRequester?,
): Boolean {
    if (focusRequester == null || index < 0) return false
    val visible = listState.layoutInfo.visibleItemsInfo
    if (visible.any { it.index == index } && focusRequester.requestFocusSafely()) return true
    scope.launch {
        val first = visible.firstOrNull()?.index ?: 0
        // Moving down keeps the target at the bottom of the view, moving up puts it at the top.
        listState.scrollToItem(if (index > first) maxOf(0, index - maxOf(visible.size - 2, 0)) else index)
        repeat(6) {
            withFrameNanos { }
            if (focusRequester.requestFocusSafely()) return@launch
        }
    }
    return true
}

@JvmName("requestLazyListItemFocusIn")
internal fun CoroutineScope.requestLazyListItemFocus(
    listState: LazyListState,
    index: Int,
    focusRequester: FocusRequester?,
): Boolean = requestLazyListItemFocus(this, listState, index, focusRequester)

/**
 * One step in the country list, where item 0 is the favourites card and country i sits at i + 1.
 */
internal fun requestVbpCountryStepFocus(
    scope: CoroutineScope,
    listState: LazyListState,
    fromIndex: Int,
    toIndex: Int,
    direction: Int,
    focusRequester: FocusRequester?,
): Boolean {
    return requestLazyListItemFocus(scope, listState, toIndex, focusRequester)
}

/** The key of a channel group: its trimmed, lower-case name; null for a blank group. */
internal fun iptvChannelGroupKey(group: String): String? =
    group.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }

/** Groups channels by their group in first-seen order; channels without a group stay apart. */
internal fun groupIptvChannels(
    channels: List<IptvChannel>,
    groupTranslations: Map<String, String>,
): IptvGroupedChannelList {
    val groups = LinkedHashMap<String, MutableList<IptvChannel>>()
    val names = HashMap<String, String>()
    val ungrouped = mutableListOf<IptvChannel>()
    channels.forEach { channel ->
        val key = iptvChannelGroupKey(channel.group)
        if (key == null) {
            ungrouped += channel
        } else {
            groups.getOrPut(key) { mutableListOf() } += channel
            names.getOrPut(key) { IptvStorage.resolveGroupDisplayName(channel.group, groupTranslations) }
        }
    }
    return IptvGroupedChannelList(
        groups = groups.map { (key, groupChannels) -> IptvChannelGroupContainer(key, names[key].orEmpty(), groupChannels) },
        ungroupedChannels = ungrouped,
    )
}

internal fun focusFirstFavoriteChannel(
    scope: CoroutineScope,
    favoriteChannels: List<IptvChannel>,
    favoriteListChannelFocusRequesters: Map<String, FocusRequester>,
) {
    val first = favoriteChannels.firstOrNull() ?: return
    scope.launch {
        // The favourites list composes after the mode switch, so focus waits for it.
        repeat(6) {
            withFrameNanos { }
            if (favoriteListChannelFocusRequesters[first.channelId]?.requestFocusSafely() == true) return@launch
        }
    }
}

/**
 * Focuses the element named by [lastFocusTarget], falling back to the first element of its area
 * and then to the empty-state requester.
 */
internal fun requestLastKnownFocus(
    recentFocusRequesters: Map<String, FocusRequester>,
    favoriteFocusRequesters: Map<String, FocusRequester>,
    favoritesFocusRequester: FocusRequester,
    countryFocusRequesters: Map<String, FocusRequester>,
    channelGroupFocusRequesters: Map<String, FocusRequester>,
    channelFocusRequesters: Map<String, FocusRequester>,
    emptyStateFocusRequester: FocusRequester,
    lastFocusTarget: MutableState<IptvFocusTarget>,
    recentChannels: MutableState<List<IptvRecentChannel>>,
    favoriteChannels: MutableState<List<IptvChannel>>,
    countries: MutableState<List<IptvCountry>>,
): Boolean {
    val target = lastFocusTarget.value
    val candidates = when (target.area) {
        IptvFocusArea.RECENT -> listOfNotNull(
            recentFocusRequesters[target.key],
            recentChannels.value.firstOrNull()?.let { recentFocusRequesters[it.channelId] },
        )
        IptvFocusArea.FAVORITES -> listOfNotNull(
            favoriteFocusRequesters[target.key],
            favoriteChannels.value.firstOrNull()?.let { favoriteFocusRequesters[it.channelId] },
            favoritesFocusRequester,
        )
        IptvFocusArea.COUNTRY -> listOfNotNull(
            countryFocusRequesters[target.key],
            countries.value.firstOrNull()?.let { countryFocusRequesters[it.countryKey] },
        )
        IptvFocusArea.CHANNEL_GROUP -> listOfNotNull(channelGroupFocusRequesters[target.key])
        IptvFocusArea.CHANNEL, IptvFocusArea.CHANNEL_PAGE -> listOfNotNull(channelFocusRequesters[target.key])
    } + listOfNotNull(
        countries.value.firstOrNull()?.let { countryFocusRequesters[it.countryKey] },
        favoritesFocusRequester,
        channelGroupFocusRequesters.values.firstOrNull(),
        emptyStateFocusRequester,
    )
    return candidates.any { it.requestFocusSafely() }
}

/**
 * Reads the stored favourites again, in the order the channel list holds them where it still has
 * them, and drops a selected favourite that is gone.
 */
internal suspend fun refreshFavoriteChannelsAfterChange(
    context: Context,
    countries: MutableState<List<IptvCountry>>,
    favoriteChannels: MutableState<List<IptvChannel>>,
    selectedFavoriteChannelId: MutableState<String?>,
) {
    favoriteChannels.value = resolveFavoriteChannels(IptvStorage.readFavoriteChannels(context), countries.value)
    if (favoriteChannels.value.none { it.channelId == selectedFavoriteChannelId.value }) {
        selectedFavoriteChannelId.value = null
    }
}

/** Stored favourites with the channel list's current entry where it has the channel. */
internal fun resolveFavoriteChannels(stored: List<IptvChannel>, countries: List<IptvCountry>): List<IptvChannel> =
    stored.map { favorite -> IptvChannelListParser.findChannel(countries, favorite.channelId) ?: favorite }

/**
 * Opens [group] in the channel column: remembers it as the expanded group, folds the group list
 * and focuses the selected channel when the group has it, else its first channel.
 */
internal fun openChannelGroup(
    group: IptvChannelGroupContainer,
    expandedGroupKey: String?,
    onExpandedGroupKeyChanged: (String?) -> Unit,
    scope: CoroutineScope,
    channelGroupListExpanded: MutableState<Boolean>,
    selectedChannel: IptvChannel?,
    channelListState: LazyListState,
    channelFocusRequesters: Map<String, FocusRequester>,
) {
    if (expandedGroupKey != group.key) onExpandedGroupKeyChanged(group.key)
    channelGroupListExpanded.value = false
    val index = group.channels.indexOfFirst { it.channelId == selectedChannel?.channelId }.takeIf { it >= 0 } ?: 0
    val target = group.channels.getOrNull(index) ?: return
    scope.launch {
        // The channel column shows the group's channels only after the key change is composed.
        withFrameNanos { }
        requestLazyListItemFocus(scope, channelListState, index, channelFocusRequesters[target.channelId])
    }
}

/** The overlay form of [openChannelGroup]. */
internal fun openOverlayChannelGroup(
    scope: CoroutineScope,
    overlayChannelGroupListExpanded: MutableState<Boolean>,
    overlayExpandedChannelGroupKey: MutableState<String?>,
    selectedChannel: IptvChannel?,
    channelListState: LazyListState,
    overlayChannelFocusRequesters: Map<String, FocusRequester>,
    group: IptvChannelGroupContainer,
) {
    openChannelGroup(
        group = group,
        expandedGroupKey = overlayExpandedChannelGroupKey.value,
        onExpandedGroupKeyChanged = { overlayExpandedChannelGroupKey.value = it },
        scope = scope,
        channelGroupListExpanded = overlayChannelGroupListExpanded,
        selectedChannel = selectedChannel,
        channelListState = channelListState,
        channelFocusRequesters = overlayChannelFocusRequesters,
    )
}

/** Unfolds the overlay group list and focuses the opened group. */
internal fun focusOverlayOpenedChannelGroup(
    channelGroup: IptvChannelGroupContainer?,
    coroutineScope: CoroutineScope,
    overlayChannelGroupListState: LazyListState,
    overlayGroupedChannelList: IptvGroupedChannelList?,
    overlayChannelGroupFocusRequesters: Map<String, FocusRequester>,
    overlayIptvChannelGroupListExpanded: MutableState<Boolean>,
) {
    overlayIptvChannelGroupListExpanded.value = true
    val group = channelGroup ?: overlayGroupedChannelList?.groups?.firstOrNull() ?: return
    val index = overlayGroupedChannelList?.groups?.indexOfFirst { it.key == group.key } ?: -1
    coroutineScope.launch {
        withFrameNanos { }
        requestLazyListItemFocus(coroutineScope, overlayChannelGroupListState, index.coerceAtLeast(0), overlayChannelGroupFocusRequesters[group.key])
    }
}

/**
 * Shows one full-screen overlay. The countries overlay opens the drawer only once it has settled,
 * so its ready flag starts false; PROGRAMME asks the programme panel to open again.
 */
internal fun showOverlay(
    countriesOverlayReadyForDrawer: MutableState<Boolean>,
    activeOverlay: MutableState<IptvFullscreenOverlay>,
    programmeOverlayOpenRequest: MutableIntState,
    overlayInteractionRequest: MutableState<Int>,
    bottomOverlayNavigationActive: MutableState<Boolean>,
    overlay: IptvFullscreenOverlay,
) {
    countriesOverlayReadyForDrawer.value = false
    if (overlay == IptvFullscreenOverlay.PROGRAMME) programmeOverlayOpenRequest.intValue += 1
    if (overlay != IptvFullscreenOverlay.BOTTOM) bottomOverlayNavigationActive.value = false
    activeOverlay.value = overlay
    restartOverlayTimer(activeOverlay, overlayInteractionRequest)
}

/** Restarts the auto-hide timer of the open overlay. */
internal fun restartOverlayTimer(
    activeOverlay: MutableState<IptvFullscreenOverlay>,
    overlayInteractionRequest: MutableState<Int>,
) {
    if (activeOverlay.value != IptvFullscreenOverlay.NONE) overlayInteractionRequest.value += 1
}

internal fun closeAllOverlays(
    fullscreenRootFocusRequester: FocusRequester,
    countriesReadyForDrawerClose: MutableState<Boolean>,
    activeOverlay: MutableState<IptvFullscreenOverlay>,
    bottomOverlayNavigationActive: MutableState<Boolean>,
    focusedActions: MutableState<Set<IptvFullscreenAction>>,
    focusedAction: MutableState<IptvFullscreenAction>,
) {
    activeOverlay.value = IptvFullscreenOverlay.NONE
    countriesReadyForDrawerClose.value = false
    bottomOverlayNavigationActive.value = false
    focusedActions.value = emptySet()
    focusedAction.value = IptvFullscreenAction.NONE
    fullscreenRootFocusRequester.requestFocusSafely()
}

/** Opens the channel overlay on the country, list mode and group of the playing channel. */
internal fun openActiveCountryChannelOverlay(
    activeCountry: IptvCountry?,
    activeChannelListMode: IptvChannelListMode,
    activeChannel: IptvChannel?,
    selectedCountry: MutableState<IptvCountry?>,
    focusedCountryKey: MutableState<String?>,
    selectedChannelListMode: MutableState<IptvChannelListMode>,
    activeChannelGroupKey: MutableState<String?>,
    channelGroupListExpanded: MutableState<Boolean>,
    focusedAction: MutableState<IptvFullscreenAction>,
    focusedActions: MutableState<Set<IptvFullscreenAction>>,
    countriesReadyForDrawerClose: MutableState<Boolean>,
    activeOverlay: MutableState<IptvFullscreenOverlay>,
    programmeOverlayOpenRequest: MutableIntState,
    overlayInteractionRequest: MutableState<Int>,
    bottomOverlayNavigationActive: MutableState<Boolean>,
) {
    selectedCountry.value = activeCountry
    focusedCountryKey.value = activeCountry?.countryKey
    selectedChannelListMode.value = activeChannelListMode
    activeChannelGroupKey.value = activeChannel?.group?.let(::iptvChannelGroupKey)
    channelGroupListExpanded.value = false
    focusedAction.value = IptvFullscreenAction.NONE
    focusedActions.value = emptySet()
    showOverlay(
        countriesReadyForDrawerClose, activeOverlay, programmeOverlayOpenRequest,
        overlayInteractionRequest, bottomOverlayNavigationActive, IptvFullscreenOverlay.CHANNELS
    )
}

/** Shows the bottom overlay with the archive timeline focused. */
internal fun activateArchiveBottomOverlayTimeline(
    coroutineScope: CoroutineScope,
    bottomOverlayNavigationActive: MutableState<Boolean>,
    focusedActions: MutableState<Set<IptvFullscreenAction>>,
    focusedAction: MutableState<IptvFullscreenAction>,
    timelineFocused: MutableState<Boolean>,
    countriesReadyForDrawerClose: MutableState<Boolean>,
    activeOverlay: MutableState<IptvFullscreenOverlay>,
    programmeOverlayOpenRequest: MutableIntState,
    overlayInteractionRequest: MutableState<Int>,
    timelineFocusRequester: FocusRequester,
) {
    focusedActions.value = emptySet()
    focusedAction.value = IptvFullscreenAction.NONE
    showOverlay(
        countriesReadyForDrawerClose, activeOverlay, programmeOverlayOpenRequest,
        overlayInteractionRequest, bottomOverlayNavigationActive, IptvFullscreenOverlay.BOTTOM
    )
    bottomOverlayNavigationActive.value = true
    timelineFocused.value = true
    coroutineScope.launch {
        delay(40)
        timelineFocusRequester.requestFocusSafely()
    }
}

/** Shows the bottom overlay after a channel switch, with focus on the player. */
internal fun showBottomOverlayAfterChannelSwitch(
    coroutineScope: CoroutineScope,
    bottomOverlayNavigationActive: MutableState<Boolean>,
    focusedActions: MutableState<Set<IptvFullscreenAction>>,
    timelineFocused: MutableState<Boolean>,
    focusedAction: MutableState<IptvFullscreenAction>,
    countriesReadyForDrawerClose: MutableState<Boolean>,
    activeOverlay: MutableState<IptvFullscreenOverlay>,
    programmeOverlayOpenRequest: MutableIntState,
    overlayInteractionRequest: MutableState<Int>,
    fullscreenRootFocusRequester: FocusRequester,
) {
    focusedActions.value = emptySet()
    focusedAction.value = IptvFullscreenAction.NONE
    timelineFocused.value = false
    showOverlay(
        countriesReadyForDrawerClose, activeOverlay, programmeOverlayOpenRequest,
        overlayInteractionRequest, bottomOverlayNavigationActive, IptvFullscreenOverlay.BOTTOM
    )
    coroutineScope.launch { fullscreenRootFocusRequester.requestFocusSafely() }
}
