/*
 * Shows one IPTV channel full screen and layers remote- and touch-driven overlays over the video.
 * All overlay state lives in remembered MutableStates and is handed, unchanged, to helper
 * functions and action objects, so a helper that writes a state changes what this function shows
 * on the next recomposition. Only one overlay is composed at a time, chosen by activeOverlay. Two
 * LaunchedEffects react to it: one closes overlays after a pause, the other moves focus into the
 * overlay that just opened. Keys go first to a preview handler and then to the root key handler.
 * Swipes go through one gesture loop.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * 8 s with no change of the overlay or the interaction counter before a non-programme overlay
 * closes itself.
 */
private const val OVERLAY_HIDE_DELAY_MILLIS = 8_000L
/**
 * Wait after the countries overlay takes focus before countriesOverlayReadyForDrawer is set to
 * true.
 */
private const val COUNTRIES_READY_FOR_DRAWER_DELAY_MILLIS = 400L

/**
 * The full-screen player: the video, and over it the bottom action bar, the channel and country
 * overlays (left) and the programme panel (right). Remote: Left opens the channels, Right the
 * programmes, OK the action bar, Up/Down and CH+/CH- switch channels, Back closes or leaves.
 */
@Composable
internal fun IptvFullscreenPlayer(
    playback: IptvPlayback,
    countries: List<IptvCountry>,
    selectedCountry: IptvCountry?,
    channelListMode: IptvChannelListMode,
    displayMetadata: IptvStorage.DisplayMetadata,
    favoriteChannels: List<IptvChannel>,
    epgDataStatus: EpgDataStatus,
    hasAvailableEpgData: Boolean,
    rootFocusRequester: FocusRequester,
    onOpenDrawer: () -> Unit,
    onChannelSelected: (IptvCountry, IptvChannel, IptvChannelListMode) -> Unit,
    onStepChannel: (Int) -> Unit,
    onToggleFavorite: (IptvChannel, Boolean) -> Unit,
) {
    // Launches the list scrolls and focus requests made from callbacks and action objects, tied to
    // this composable's lifetime.
    val scope = rememberCoroutineScope()
    // Read through the state values so a change of channel or archive programme recomposes the
    // player.
    val selectedChannel = playback.channel.value
    val archiveProgramme = playback.archiveProgramme.value
    val activeOverlay = remember { mutableStateOf(IptvFullscreenOverlay.NONE) }
    // Counter used only as a LaunchedEffect key: any change restarts the auto-hide wait without
    // changing which overlay is open.
    val overlayInteractionRequest = remember { mutableStateOf(0) }
    // Int counter handed to the programme panel as focusRequest; the panel sees a new value on
    // each open request.
    val programmeOverlayOpenRequest = remember { mutableIntStateOf(0) }
    val bottomOverlayNavigationActive = remember { mutableStateOf(false) }
    val countriesOverlayReadyForDrawer = remember { mutableStateOf(false) }
    // The last action bar button that gained focus; it is only set on gain, so it keeps its value
    // after focus leaves the bar.
    val focusedFullscreenAction = remember { mutableStateOf(IptvFullscreenAction.NONE) }
    // Every action bar button that is focused right now; a button adds itself on focus gain and
    // removes itself on loss.
    val focusedFullscreenActions = remember { mutableStateOf<Set<IptvFullscreenAction>>(emptySet()) }
    // Seeded from selectedCountry only on first composition; a later selectedCountry does not
    // reset it, so the overlay can browse another country than the one playing.
    val overlayCountry = remember { mutableStateOf(selectedCountry) }
    val overlayChannelListMode = remember { mutableStateOf(channelListMode) }
    val focusedOverlayCountryKey = remember { mutableStateOf<String?>(null) }
    val overlayExpandedChannelGroupKey = remember { mutableStateOf<String?>(null) }
    val overlayChannelGroupListExpanded = remember { mutableStateOf(false) }
    // These drawer-return states are not read in this function; they are only passed to the
    // country items and the swipe handler, which share them.
    val drawerReturnCountryKey = remember { mutableStateOf<String?>(null) }
    val drawerReturnChannelListMode = remember { mutableStateOf(IptvChannelListMode.COUNTRY) }
    val drawerReturnPending = remember { mutableStateOf(false) }
    val drawerReturnToIptvOverlayPending = remember { mutableStateOf(false) }
    val drawerReturnIptvFullscreenOverlay = remember { mutableStateOf(IptvFullscreenOverlay.NONE) }
    val timelineFocused = remember { mutableStateOf(false) }
    val programmeTab = remember { mutableStateOf(IptvProgrammeTab.LIVE) }
    val playPauseFocusRequester = remember { FocusRequester() }
    val favoritesCountryFocusRequester = remember { FocusRequester() }
    val overlayCountryListState = rememberLazyListState()
    val overlayChannelGroupListState = rememberLazyListState()
    val overlayChannelListState = rememberLazyListState()
    // Rebuilt when countries stops being equal to the previous list; keyed by countryKey, so with
    // duplicate keys the last country wins.
    val overlayCountryFocusRequesters = remember(countries) { countries.associate { it.countryKey to FocusRequester() } }

    // The overlay's own list mode decides the source, not the channelListMode parameter; with no
    // overlay country the list is empty.
    val overlayChannels = if (overlayChannelListMode.value == IptvChannelListMode.FAVORITES) {
        favoriteChannels
    } else {
        overlayCountry.value?.channels.orEmpty()
    }
    val overlayGroupedChannelList = remember(overlayChannels, displayMetadata) {
        groupIptvChannels(overlayChannels, displayMetadata.groupTranslations)
    }
    // An unknown or null expanded key falls back to the first group; with no groups at all this is
    // null and the ungrouped channels are shown.
    val overlayOpenedChannelGroup = overlayGroupedChannelList.groups.firstOrNull { it.key == overlayExpandedChannelGroupKey.value }
        ?: overlayGroupedChannelList.groups.firstOrNull()
    val openedGroupChannels = overlayOpenedChannelGroup?.channels ?: overlayGroupedChannelList.ungroupedChannels
    val overlayChannelGroupFocusRequesters = remember(overlayGroupedChannelList) {
        overlayGroupedChannelList.groups.associate { it.key to FocusRequester() }
    }
    // Keyed by channelId; if two channels share an id, associate keeps only the last requester.
    val overlayChannelFocusRequesters = remember(overlayChannels) { overlayChannels.associate { it.channelId to FocusRequester() } }
    val favoriteIds = remember(favoriteChannels) { favoriteChannels.map { it.channelId }.toSet() }
    // Membership is by id, so an equal channel object is not needed, only a matching channelId.
    val isFavorite = selectedChannel?.channelId in favoriteIds

    // One close lambda shared by Back, the auto-hide timer, the action bar's Up key and the
    // programme panel's move left.
    val closeOverlays = {
        closeAllOverlays(
            rootFocusRequester, countriesOverlayReadyForDrawer, activeOverlay, bottomOverlayNavigationActive,
            focusedFullscreenActions, focusedFullscreenAction
        )
    }
    // Called from the Left key when no overlay is open; it gets both the playing selection and the
    // overlay states it may reset.
    val openChannelOverlay = {
        openActiveCountryChannelOverlay(
            selectedCountry, channelListMode, selectedChannel, overlayCountry, focusedOverlayCountryKey,
            overlayChannelListMode, overlayExpandedChannelGroupKey, overlayChannelGroupListExpanded,
            focusedFullscreenAction, focusedFullscreenActions, countriesOverlayReadyForDrawer, activeOverlay,
            programmeOverlayOpenRequest, overlayInteractionRequest, bottomOverlayNavigationActive
        )
    }
    // The helper that shows the bottom overlay runs before the step, so the bar is shown for the
    // switch; the action bar buttons and swipes call onStepChannel directly and skip this.
    val switchChannel = { step: Int ->
        showBottomOverlayAfterChannelSwitch(
            scope, bottomOverlayNavigationActive, focusedFullscreenActions, timelineFocused, focusedFullscreenAction,
            countriesOverlayReadyForDrawer, activeOverlay, programmeOverlayOpenRequest, overlayInteractionRequest,
            rootFocusRequester
        )
        onStepChannel(step)
    }

    // Unit key: runs once, when the player first enters the composition.
    LaunchedEffect(Unit) { requestFocusAfterDelay(rootFocusRequester) }
    // Overlays hide by themselves after a while without interaction; the programme panel stays.
    LaunchedEffect(activeOverlay.value, overlayInteractionRequest.value) {
        // NONE has nothing to hide and PROGRAMME is exempt, so the effect ends without waiting.
        if (activeOverlay.value == IptvFullscreenOverlay.NONE || activeOverlay.value == IptvFullscreenOverlay.PROGRAMME) {
            return@LaunchedEffect
        }
        // Suspends only; if activeOverlay or the counter changes first, this coroutine is
        // cancelled and a fresh 8 s wait begins.
        delay(OVERLAY_HIDE_DELAY_MILLIS)
        closeOverlays()
    }
    // Focus moves into an overlay as it opens.
    LaunchedEffect(activeOverlay.value) {
        // Suspends until the next frame, so the overlay composed for this value has its items and
        // requesters in place before focus is requested.
        withFrameNanos { }
        when (activeOverlay.value) {
            IptvFullscreenOverlay.CHANNELS -> {
                // indexOfFirst gives -1 when the playing channel is not in the opened group;
                // coerceAtLeast turns that into 0. Playing channel at position 3 focuses item 3;
                // an empty list gives a null requester.
                val index = openedGroupChannels.indexOfFirst { it.channelId == selectedChannel?.channelId }.coerceAtLeast(0)
                requestLazyListItemFocus(
                    scope, overlayChannelListState, index,
                    openedGroupChannels.getOrNull(index)?.let { overlayChannelFocusRequesters[it.channelId] }
                )
            }
            IptvFullscreenOverlay.COUNTRIES -> {
                // -1 when focusedOverlayCountryKey is null or matches no country.
                val index = countries.indexOfFirst { it.countryKey == focusedOverlayCountryKey.value }
                // Item 0 of the country list is the favourites entry, so country i sits at
                // position i + 1: country 2 scrolls to 3, and -1 scrolls to 0 with the favourites
                // requester.
                requestLazyListItemFocus(
                    scope, overlayCountryListState, index + 1,
                    if (index >= 0) overlayCountryFocusRequesters[countries[index].countryKey] else favoritesCountryFocusRequester
                )
                // If the overlay changes within these 400 ms the effect is cancelled and the flag
                // is not set by this run.
                delay(COUNTRIES_READY_FOR_DRAWER_DELAY_MILLIS)
                countriesOverlayReadyForDrawer.value = true
            }
            // When the timeline holds focus, play/pause is not asked to take it.
            IptvFullscreenOverlay.BOTTOM -> if (!timelineFocused.value) requestPlayPauseFocusAfterDelay(playPauseFocusRequester)
            IptvFullscreenOverlay.PROGRAMME -> Unit
            IptvFullscreenOverlay.NONE -> Unit
        }
    }

    // Read in composition because the gesture block below runs outside it.
    val density = LocalDensity.current
    val touchSlop = LocalViewConfiguration.current.touchSlop
    // Modifier order matters: the preview handler sees keys before any child, while onKeyEvent
    // below only gets events the focused child did not consume.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(PlayerCloseKeyHandler)
            .pointerInput(selectedChannel, selectedCountry, channelListMode, archiveProgramme, overlayOpenedChannelGroup, overlayGroupedChannelList) {
                // The pointerInput keys restart this loop when the playing selection, archive or
                // grouping changes, so the plain values captured here stay current; MutableStates
                // passed in are read live anyway.
                awaitEachGesture {
                    // 80 dp becomes pixels at the current density, e.g. 160 px at density 2.0.
                    awaitIptvFullscreenSwipeGesture(
                        swipeThreshold = with(density) { 80.dp.toPx() },
                        overlayOpenedChannelGroup = overlayOpenedChannelGroup,
                        onOpenDrawer = onOpenDrawer,
                        archiveProgramme = archiveProgramme,
                        onRemotePreviousChannel = { onStepChannel(-1) },
                        onRemoteNextChannel = { onStepChannel(1) },
                        touchSlop = touchSlop,
                        coroutineScope = scope,
                        activeOverlay = activeOverlay,
                        selectedIptvCountry = selectedCountry,
                        iptvChannelListMode = channelListMode,
                        selectedIptvChannel = selectedChannel,
                        overlayIptvCountry = overlayCountry,
                        focusedOverlayCountryKey = focusedOverlayCountryKey,
                        overlayIptvChannelListMode = overlayChannelListMode,
                        overlayExpandedChannelGroupKey = overlayExpandedChannelGroupKey,
                        overlayIptvChannelGroupListExpanded = overlayChannelGroupListExpanded,
                        focusedFullscreenAction = focusedFullscreenAction,
                        focusedFullscreenActions = focusedFullscreenActions,
                        overlayIptvCountriesReadyForDrawerClose = countriesOverlayReadyForDrawer,
                        programmeOverlayOpenRequest = programmeOverlayOpenRequest,
                        overlayInteractionRequest = overlayInteractionRequest,
                        bottomOverlayNavigationActive = bottomOverlayNavigationActive,
                        overlayChannelGroupListState = overlayChannelGroupListState,
                        overlayGroupedChannelList = overlayGroupedChannelList,
                        overlayChannelGroupFocusRequesters = overlayChannelGroupFocusRequesters,
                        drawerReturnToIptvOverlayPending = drawerReturnToIptvOverlayPending,
                        drawerReturnIptvFullscreenOverlay = drawerReturnIptvFullscreenOverlay,
                        fullscreenRootFocusRequester = rootFocusRequester,
                        timelineFocused = timelineFocused,
                        timelineFocusRequester = playPauseFocusRequester,
                    )
                }
            }
            .focusRequester(rootFocusRequester)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // True only when no overlay is open; the direction and OK keys below act only in
                // that case.
                val bare = activeOverlay.value == IptvFullscreenOverlay.NONE
                when {
                    // Back closes the overlays first, then leaves full screen.
                    event.key == Key.Back -> {
                        // With nothing open Back leaves full screen; otherwise it only closes the
                        // overlays, so two presses are needed to leave.
                        if (bare) playback.fullscreen.value = false else closeOverlays()
                        true
                    }
                    // CH+ and CH- and play/pause work whether or not an overlay is open.
                    event.key == Key.ChannelUp -> { switchChannel(1); true }
                    event.key == Key.ChannelDown -> { switchChannel(-1); true }
                    // Toggles from the current playing value.
                    event.key == Key.MediaPlayPause -> { playback.setPlaying(!playback.playing.value); true }
                    // With an overlay open every remaining key is left unconsumed, so the
                    // overlay's own focus handling gets directions and OK.
                    !bare -> false
                    // Up steps to the next channel and Down to the previous, matching CH+ and CH-.
                    event.key == Key.DirectionUp -> { switchChannel(1); true }
                    event.key == Key.DirectionDown -> { switchChannel(-1); true }
                    // Left opens the channel list, Right the programme panel, OK the bottom bar.
                    event.key == Key.DirectionLeft -> { openChannelOverlay(); true }
                    event.key == Key.DirectionRight -> {
                        showOverlay(
                            countriesOverlayReadyForDrawer, activeOverlay, programmeOverlayOpenRequest,
                            overlayInteractionRequest, bottomOverlayNavigationActive, IptvFullscreenOverlay.PROGRAMME
                        )
                        true
                    }
                    event.key == Key.DirectionCenter || event.key == Key.Enter -> {
                        showOverlay(
                            countriesOverlayReadyForDrawer, activeOverlay, programmeOverlayOpenRequest,
                            overlayInteractionRequest, bottomOverlayNavigationActive, IptvFullscreenOverlay.BOTTOM
                        )
                        true
                    }
                    else -> false
                }
            }
            .focusable()
    ) {
        // First child of the Box, so every overlay below draws on top of the video.
        IptvVideoSurface(playback.player, Modifier.fillMaxSize())

        // Composed only while BOTTOM is active; leaving it removes the bar and its focus requester
        // target.
        if (activeOverlay.value == IptvFullscreenOverlay.BOTTOM) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 32.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(selectedChannel?.channelName.orEmpty(), color = Color.White, style = MaterialTheme.typography.titleLarge)
                // Shows the archive programme's title, or the live label when nothing from the
                // archive is playing.
                Text(
                    text = archiveProgramme?.title ?: stringResource(R.string.iptv_player_timeline_live),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium
                )
                IptvServerBadge(playback, Color.White)
                // Each focus change or click in the bar calls onInteraction, which restarts the 8
                // s auto-hide wait.
                IptvFullscreenActionBar(
                    isPlaying = playback.playing.value,
                    isFavorite = isFavorite,
                    isArchive = archiveProgramme != null,
                    focusedAction = focusedFullscreenAction,
                    focusedActions = focusedFullscreenActions,
                    playPauseFocusRequester = playPauseFocusRequester,
                    onInteraction = { restartOverlayTimer(activeOverlay, overlayInteractionRequest) },
                    onClose = closeOverlays,
                    onExitFullscreen = { playback.fullscreen.value = false },
                    onPreviousChannel = { onStepChannel(-1) },
                    onPlayPause = { playback.setPlaying(!playback.playing.value) },
                    onNextChannel = { onStepChannel(1) },
                    onFavorite = { selectedChannel?.let { onToggleFavorite(it, !isFavorite) } },
                    onLive = { playback.returnToLive() },
                )
            }
        }

        // Channel overlay: an optional group column (220 dp) beside the channel column (340 dp),
        // 10 dp apart.
        if (activeOverlay.value == IptvFullscreenOverlay.CHANNELS) {
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The group column appears only when expanded and there is at least one group.
                if (overlayChannelGroupListExpanded.value && overlayGroupedChannelList.groups.isNotEmpty()) {
                    LazyColumn(
                        state = overlayChannelGroupListState,
                        modifier = Modifier.width(220.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Keyed by group key; a group without a registered requester gets a fresh
                        // FocusRequester.
                        itemsIndexed(overlayGroupedChannelList.groups, key = { _, group -> group.key }) { index, group ->
                            ChannelGroupCard(
                                group = group,
                                selected = group.key == overlayOpenedChannelGroup?.key,
                                focusRequester = overlayChannelGroupFocusRequesters[group.key] ?: FocusRequester(),
                                onMoveLeft = ShowCountriesOverlayAction(
                                    overlayChannelGroupListExpanded, countriesOverlayReadyForDrawer, activeOverlay,
                                    programmeOverlayOpenRequest, overlayInteractionRequest, bottomOverlayNavigationActive
                                ),
                                onMoveRight = OpenOverlayChannelGroupAction(
                                    group, scope, overlayChannelGroupListExpanded, overlayExpandedChannelGroupKey,
                                    selectedChannel, overlayChannelListState, overlayChannelFocusRequesters
                                ),
                                onMoveUp = FocusPreviousChannelGroupAction(
                                    overlayGroupedChannelList, index, scope, overlayChannelGroupListState, overlayChannelGroupFocusRequesters
                                ),
                                onMoveDown = FocusNextChannelGroupAction(
                                    overlayGroupedChannelList, index, scope, overlayChannelGroupListState, overlayChannelGroupFocusRequesters
                                ),
                                onFocused = ExpandChannelGroupListAction(overlayChannelGroupListExpanded, activeOverlay, overlayInteractionRequest),
                                onClick = OpenChannelGroupUnitAction(
                                    group, scope, overlayChannelGroupListExpanded, overlayExpandedChannelGroupKey,
                                    selectedChannel, overlayChannelListState, overlayChannelFocusRequesters
                                ),
                            )
                        }
                    }
                }
                // Always shown in the channel overlay; lists the opened group's channels or the
                // ungrouped ones.
                LazyColumn(
                    state = overlayChannelListState,
                    modifier = Modifier.width(340.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Keyed by channelId, so ids must be unique within the shown list or the lazy
                    // list throws.
                    itemsIndexed(openedGroupChannels, key = { _, channel -> channel.channelId }) { index, channel ->
                        // In the favourites list a channel plays in the first country that has it.
                        val channelCountry = if (overlayChannelListMode.value == IptvChannelListMode.FAVORITES) {
                            // The first country in list order whose channels contain this id; null
                            // when no country has it.
                            countries.firstOrNull { country -> country.channels.any { it.channelId == channel.channelId } }
                        } else {
                            overlayCountry.value
                        }
                        // Arguments are positional; the channel is marked current and favourite by
                        // id, and the actions passed focus the opened group, close all overlays,
                        // focus the neighbouring channels, collapse the group list and select this
                        // channel.
                        ChannelCard(
                            channel,
                            displayMetadata,
                            false,
                            false,
                            channel.channelId == selectedChannel?.channelId,
                            channel.channelId in favoriteIds,
                            epgDataStatus,
                            hasAvailableEpgData,
                            overlayChannelFocusRequesters[channel.channelId] ?: FocusRequester(),
                            null,
                            FocusOpenedChannelGroupAction(
                                overlayOpenedChannelGroup, scope, overlayChannelGroupListState, overlayGroupedChannelList,
                                overlayChannelGroupFocusRequesters, overlayChannelGroupListExpanded
                            ),
                            CloseAllOverlaysAction(
                                rootFocusRequester, countriesOverlayReadyForDrawer, activeOverlay, bottomOverlayNavigationActive,
                                focusedFullscreenActions, focusedFullscreenAction
                            ),
                            FocusPreviousChannelAction(openedGroupChannels, index, scope, overlayChannelListState, overlayChannelFocusRequesters),
                            FocusNextChannelAction(openedGroupChannels, index, scope, overlayChannelListState, overlayChannelFocusRequesters),
                            null,
                            null,
                            null,
                            null,
                            CollapseChannelGroupListAction(overlayChannelGroupListExpanded, activeOverlay, overlayInteractionRequest),
                            SelectChannelAction(
                                channelCountry, onChannelSelected, channel, activeOverlay, overlayInteractionRequest,
                                overlayCountry, overlayChannelListMode
                            ),
                        )
                    }
                }
            }
        }

        // Countries overlay: one list of favourites first, then every country.
        if (activeOverlay.value == IptvFullscreenOverlay.COUNTRIES) {
            LazyColumn(
                state = overlayCountryListState,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(300.dp)
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Fixed first item; its position 0 is why the focus effect offsets country indexes
                // by one.
                item(key = "country_favorites") {
                    FavoriteCountryItemContent(
                        favoriteChannels, favoritesCountryFocusRequester, overlayCountry, onOpenDrawer, focusedOverlayCountryKey,
                        overlayChannelListMode, activeOverlay, countriesOverlayReadyForDrawer, drawerReturnChannelListMode,
                        drawerReturnCountryKey, drawerReturnPending, countries, scope, overlayCountryListState,
                        overlayCountryFocusRequesters, selectedChannel, overlayExpandedChannelGroupKey,
                        programmeOverlayOpenRequest, overlayInteractionRequest, bottomOverlayNavigationActive
                    ).invoke(this)
                }
                // Items are looked up by index and keyed by countryKey, the same key the focus
                // requester map uses.
                items(count = countries.size, key = { countries[it].countryKey }) { index ->
                    CountryListItem(
                        countries, displayMetadata, overlayCountry.value, overlayCountryFocusRequesters, onOpenDrawer,
                        activeOverlay, countriesOverlayReadyForDrawer, overlayCountry, overlayChannelListMode,
                        drawerReturnCountryKey, drawerReturnChannelListMode, drawerReturnPending, countries, scope,
                        overlayCountryListState, favoritesCountryFocusRequester, selectedChannel, focusedOverlayCountryKey,
                        overlayExpandedChannelGroupKey, programmeOverlayOpenRequest, overlayInteractionRequest,
                        bottomOverlayNavigationActive
                    ).invoke(this, index)
                }
            }
        }

        // Needs a playing channel; with none, PROGRAMME stays active but nothing is drawn.
        if (activeOverlay.value == IptvFullscreenOverlay.PROGRAMME && selectedChannel != null) {
            IptvProgrammePanel(
                channel = selectedChannel,
                selectedTab = programmeTab.value,
                onTabSelected = { programmeTab.value = it },
                activeArchiveProgramme = archiveProgramme,
                onReturnToLive = { playback.returnToLive() },
                onArchiveProgrammeSelected = { programme -> playback.playArchive(programme) },
                onMoveLeft = closeOverlays,
                onInteraction = { restartOverlayTimer(activeOverlay, overlayInteractionRequest) },
                focusRequest = programmeOverlayOpenRequest.intValue,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(420.dp),
            )
        }
    }

    // Outside the Box, so the dialog shows over the player whatever overlay is open.
    if (playback.archiveNotFound.value) {
        // Dismissing returns to live; the confirm button retries the archive.
        AlertDialog(
            onDismissRequest = { playback.returnToLive() },
            modifier = Modifier.onPreviewKeyEvent(ArchiveNotFoundDialogHomeKeyHandler),
            title = { Text(stringResource(R.string.iptv_archive_not_found_title)) },
            text = { Text(stringResource(R.string.iptv_archive_not_found_message)) },
            confirmButton = {
                TextButton(onClick = { playback.retry() }) { Text(stringResource(R.string.iptv_archive_not_found_retry)) }
            },
            dismissButton = {
                TextButton(onClick = { playback.returnToLive() }) { Text(stringResource(R.string.iptv_player_return_to_live)) }
            }
        )
    }
}

/** The bottom action bar: exit, previous channel, play/pause, next channel, favourite, back to live. */
@Composable
private fun IptvFullscreenActionBar(
    isPlaying: Boolean,
    isFavorite: Boolean,
    isArchive: Boolean,
    focusedAction: MutableState<IptvFullscreenAction>,
    focusedActions: MutableState<Set<IptvFullscreenAction>>,
    playPauseFocusRequester: FocusRequester,
    onInteraction: () -> Unit,
    onClose: () -> Unit,
    onExitFullscreen: () -> Unit,
    onPreviousChannel: () -> Unit,
    onPlayPause: () -> Unit,
    onNextChannel: () -> Unit,
    onFavorite: () -> Unit,
    onLive: () -> Unit,
) {
    // Local helper so every button shares one focus bookkeeping; only PLAY_PAUSE gets the
    // requester used when the bar opens.
    @Composable
    fun action(action: IptvFullscreenAction, icon: ImageVector, label: String?, enabled: Boolean, onClick: () -> Unit) {
        // A focus loss also counts as interaction, so moving between buttons keeps the bar open.
        IptvFullscreenActionButton(
            modifier = if (action == IptvFullscreenAction.PLAY_PAUSE) Modifier.focusRequester(playPauseFocusRequester) else Modifier,
            icon = icon,
            label = label,
            selected = focusedAction.value == action,
            enabled = enabled,
            onFocusChanged = { focused ->
                focusedActions.value = if (focused) focusedActions.value + action else focusedActions.value - action
                if (focused) focusedAction.value = action
                onInteraction()
            },
            onClick = {
                onClick()
                onInteraction()
            },
            onMoveUp = onClose,
        )
    }
    // Left-to-right order of the bar, which is also the order horizontal focus moves through it.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Previous and next channel have no label, so their icons have no content description.
        action(IptvFullscreenAction.EXIT_FULLSCREEN, Icons.Filled.FullscreenExit, stringResource(R.string.iptv_player_fullscreen), true, onExitFullscreen)
        action(IptvFullscreenAction.PREVIOUS_CHANNEL, Icons.Filled.SkipPrevious, null, true, onPreviousChannel)
        // Icon and label follow the current playing state: Pause while playing, Play otherwise.
        action(
            IptvFullscreenAction.PLAY_PAUSE,
            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            stringResource(if (isPlaying) R.string.iptv_player_pause else R.string.iptv_player_play),
            true,
            onPlayPause
        )
        action(IptvFullscreenAction.NEXT_CHANNEL, Icons.Filled.SkipNext, null, true, onNextChannel)
        action(
            IptvFullscreenAction.FAVORITE,
            if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
            stringResource(if (isFavorite) R.string.iptv_player_remove_favorite else R.string.iptv_player_add_favorite),
            true,
            onFavorite
        )
        // Enabled only while an archive programme plays; during live playback the button is drawn
        // dimmed.
        action(IptvFullscreenAction.LIVE, Icons.Filled.LiveTv, stringResource(R.string.iptv_player_return_to_live), isArchive, onLive)
    }
}

/**
 * Round 48 dp button that reports focus changes, runs onClick when clicked and calls onMoveUp on a
 * DirectionUp key down, consuming that key.
 */
@Composable
private fun IptvFullscreenActionButton(
    modifier: Modifier,
    icon: ImageVector,
    label: String?,
    selected: Boolean,
    enabled: Boolean,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit,
    onMoveUp: () -> Unit,
) {
    // A 24 dp corner radius on a 48 dp square gives a full circle.
    val shape = RoundedCornerShape(24.dp)
    // clip comes before background so the fill follows the circle; the brighter fill marks the
    // selected action.
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(shape)
            .background(if (selected) Color.White.copy(alpha = 0.3f) else Color.White.copy(alpha = 0.12f))
            .tvFocusBorder(shape = shape)
            .onFocusChanged { onFocusChanged(it.isFocused) }
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) { onMoveUp(); true } else false
            }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A disabled action keeps its icon but at 40% white.
        Icon(icon, contentDescription = label, tint = if (enabled) Color.White else Color.White.copy(alpha = 0.4f))
    }
}
