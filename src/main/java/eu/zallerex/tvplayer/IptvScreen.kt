/*
 * Builds the IPTV browsing screen in Compose. A reload effect reads the saved channel list,
 * metadata, favourites and recent channels from IptvStorage, drops adult content when it is
 * hidden, and restores the country, channel and list mode to start from, playing the channel if
 * one resolves. From that state the composable derives the opened channel group and one
 * FocusRequester per country, group and channel. The click, focus and CH+/CH- lambdas all change
 * the same remembered states, call playback.play and persist through the coroutine scope. While
 * fullscreen is on, the whole layout is replaced by IptvFullscreenPlayer; otherwise country, group
 * and channel columns sit beside the preview pane.
 */
package eu.zallerex.tvplayer

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch

/**
 * Compared case-insensitively with the requested or stored list mode; any other value falls back
 * to the country list.
 */
private const val CHANNEL_LIST_MODE_FAVORITES = "FAVORITES"

/**
 * The IPTV screen: countries (with the Favourites card first), the channel groups of the chosen
 * country, its channels, and the preview player; a channel chosen again opens the full-screen
 * player. The list comes from the server when logged in, else from the user's own M3U playlists.
 */
@Composable
fun IptvScreen(
    focusReturnRequest: Int = 0,
    reloadRequest: Int = 0,
    requestedCountryKey: String? = null,
    requestedChannelId: String? = null,
    requestedChannelListMode: String? = null,
    onRequestedChannelHandled: () -> Unit = {},
    onOpenDrawer: () -> Unit = {},
    onConnectedServerChanged: (Int?) -> Unit = {},
    onPlayerModeChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the filtered parse result; several FocusRequester maps below are keyed on this list
    // and are rebuilt whenever it is replaced.
    val countries = remember { mutableStateOf<List<IptvCountry>>(emptyList()) }
    // Placeholder until the reload effect reads the stored metadata.
    val displayMetadata = remember { mutableStateOf(IptvStorage.DisplayMetadata("", emptyMap(), emptyMap(), emptyMap())) }
    val streamMetadata = remember { mutableStateOf(IptvStorage.StreamMetadata("", "", "")) }
    val favoriteChannels = remember { mutableStateOf<List<IptvChannel>>(emptyList()) }
    val recentChannels = remember { mutableStateOf<List<IptvRecentChannel>>(emptyList()) }
    // Set when a favourite is opened and handed to setFavoriteAndRefresh along with the other
    // favourite state.
    val selectedFavoriteChannelId = remember { mutableStateOf<String?>(null) }
    val selectedCountry = remember { mutableStateOf<IptvCountry?>(null) }
    val channelListMode = remember { mutableStateOf(IptvChannelListMode.COUNTRY) }
    // Key of the group whose channels fill the channel column; a null or unknown key falls back to
    // the first group when the opened group is derived.
    val expandedGroupKey = remember { mutableStateOf<String?>(null) }
    // Widens the country column from 180 dp to 230 dp; it is collapsed once a channel is restored
    // on load.
    val countryListExpanded = remember { mutableStateOf(true) }
    val channelGroupListExpanded = remember { mutableStateOf(false) }
    // Area plus key of the last focused element, written by onFocusChanged and the reload effect,
    // and read when focus has to be restored.
    val lastFocusTarget = remember { mutableStateOf(IptvFocusTarget(IptvFocusArea.COUNTRY, "")) }
    // COUNTRY while focus is on a country or the Favourites card, otherwise CHANNEL; only the key
    // handler reads it.
    val viewLevel = remember { mutableStateOf(IptvViewLevel.COUNTRY) }
    // True when a descendant holds focus but the root Box itself does not.
    val screenHasFocus = remember { mutableStateOf(false) }
    // Starts true, so nothing is drawn and the focus effect waits until the first load finishes.
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // Receives the stream metadata read by the reload effect and reports server changes to the
    // caller.
    val playback = rememberIptvPlayback(streamMetadata.value, onConnectedServerChanged)
    val epgDataStatus = AppState.epgDataStatus.value
    val hasAvailableEpgData = AppState.hasAvailableEpgData.value

    // Runs on first composition and again whenever reloadRequest changes.
    LaunchedEffect(reloadRequest) {
        loading = true
        // Only reading and parsing the channel list is wrapped. On failure loadFailed is set and
        // the list becomes empty, which shows the load-failed message.
        val result = runCatching {
            val hideAdult = IptvStorage.isAdultContentHidden(context)
            // With adult content hidden, a country whose key is marked adult is dropped whole, and
            // every remaining country loses its adult channels.
            IptvChannelListParser.parseCountries(IptvStorage.readChannelListJson(context))
                .filterNot { hideAdult && IptvStorage.isAdultCountryOrGroup(it.countryKey) }
                .map { country ->
                    if (hideAdult) country.copy(channels = country.channels.filterNot(IptvStorage::isAdultChannel)) else country
                }
        }
        loadFailed = result.isFailure
        countries.value = result.getOrDefault(emptyList())
        displayMetadata.value = IptvStorage.readDisplayMetadata(context)
        streamMetadata.value = IptvStorage.readStreamMetadata(context)
        // Favourites are resolved against the already filtered countries.
        favoriteChannels.value = resolveFavoriteChannels(IptvStorage.readFavoriteChannels(context), countries.value)
        recentChannels.value = IptvStorage.readRecentChannels(context)

        // Home's request wins over the remembered selection.
        val mode = requestedChannelListMode ?: IptvStorage.readLastChannelListMode(context)
        // The requested channel id wins over the last saved one; the channel is null if the id is
        // not found in any loaded country.
        val channel = (requestedChannelId ?: IptvStorage.readLastSelectedChannel(context)?.channelId)
            ?.let { IptvChannelListParser.findChannel(countries.value, it) }
        // Tried in order: the requested or saved country key, then the country containing the
        // resolved channel, then the first country. For example, with no country key but a saved
        // channel in the second country, the second country is chosen.
        val country = (requestedCountryKey ?: IptvStorage.readLastSelectedCountry(context))
            ?.let { IptvChannelListParser.findCountry(countries.value, it) }
            ?: channel?.let { found -> countries.value.firstOrNull { c -> c.channels.any { it.channelId == found.channelId } } }
            ?: countries.value.firstOrNull()
        selectedCountry.value = country
        // Favourites mode is restored only while favourites exist, so emptying them reopens the
        // country list.
        channelListMode.value =
            if (mode.equals(CHANNEL_LIST_MODE_FAVORITES, ignoreCase = true) && favoriteChannels.value.isNotEmpty()) {
                IptvChannelListMode.FAVORITES
            } else {
                IptvChannelListMode.COUNTRY
            }
        // The channel's group is opened only if the channel belongs to the chosen country;
        // otherwise the key is null and the first group shows.
        expandedGroupKey.value = channel?.takeIf { c -> country?.channels?.any { it.channelId == c.channelId } == true }
            ?.group?.let(::iptvChannelGroupKey)
        // A restored channel starts playing, becomes the focus target in the list it came from,
        // and collapses the country column.
        if (channel != null) {
            playback.play(channel)
            lastFocusTarget.value = IptvFocusTarget(
                if (channelListMode.value == IptvChannelListMode.FAVORITES) IptvFocusArea.FAVORITES else IptvFocusArea.CHANNEL,
                channel.channelId
            )
            countryListExpanded.value = false
        } else if (country != null) {
            lastFocusTarget.value = IptvFocusTarget(IptvFocusArea.COUNTRY, country.countryKey)
        }
        // Called only when a channel or country was requested, so the caller can clear its
        // request; a list mode request alone does not trigger it.
        if (requestedChannelId != null || requestedCountryKey != null) onRequestedChannelHandled()
        // Clearing loading starts the focus-restoring effect.
        loading = false
    }

    val metadata = displayMetadata.value
    val favorites = favoriteChannels.value
    // Set for quick membership checks while drawing every channel card and the preview pane.
    val favoriteChannelIds = remember(favorites) { favorites.map { it.channelId }.toSet() }
    val country = selectedCountry.value
    val selectedChannel = playback.channel.value
    // A lone group-only list (the user's own playlists) has no country column unless favourites
    // need one; Left then leads to the drawer.
    val groupOnlyMode = countries.value.size == 1 && countries.value.first().groupOnly && favorites.isEmpty()
    // Regrouped only when the selected country or the metadata changes.
    val groupedChannelList = remember(country, metadata) {
        groupIptvChannels(country?.channels.orEmpty(), metadata.groupTranslations)
    }
    // With no groups at all, the opened group is null, its index is -1, and the ungrouped channels
    // fill the channel column.
    val openedChannelGroup = groupedChannelList.groups.firstOrNull { it.key == expandedGroupKey.value }
        ?: groupedChannelList.groups.firstOrNull()
    val openedGroupIndex = groupedChannelList.groups.indexOf(openedChannelGroup)
    val openedGroupChannels = openedChannelGroup?.channels ?: groupedChannelList.ungroupedChannels

    val countryListState = rememberLazyListState()
    val channelGroupListState = rememberLazyListState()
    // Shared by the favourites list and the country channel list, because only one of them is
    // shown at a time.
    val channelListState = rememberLazyListState()
    // Requester of the Favourites card at the top of the country column, also used as a fallback
    // target.
    val favoritesCountryFocusRequester = remember { FocusRequester() }
    val emptyStateFocusRequester = remember { FocusRequester() }
    val fullscreenFocusRequester = remember { FocusRequester() }
    val previewFavoriteFocusRequester = remember { FocusRequester() }
    // Keyed by countryKey; associate keeps the last entry for a duplicate key.
    val countryFocusRequesters = remember(countries.value) { countries.value.associate { it.countryKey to FocusRequester() } }
    val channelGroupFocusRequesters = remember(groupedChannelList) {
        groupedChannelList.groups.associate { it.key to FocusRequester() }
    }
    // Keyed by channelId across all countries, so an id found in two countries shares one
    // requester.
    val channelFocusRequesters = remember(countries.value) {
        countries.value.flatMap { it.channels }.associate { it.channelId to FocusRequester() }
    }
    // A second map for each channel card's favourite button, so Right and the toggle can move
    // focus inside one card.
    val channelFavoriteFocusRequesters = remember(countries.value) {
        countries.value.flatMap { it.channels }.associate { it.channelId to FocusRequester() }
    }
    // Favourites have their own requesters because they are drawn in a separate list.
    val favoriteListChannelFocusRequesters = remember(favorites) { favorites.associate { it.channelId to FocusRequester() } }
    val favoriteListFavoriteFocusRequesters = remember(favorites) { favorites.associate { it.channelId to FocusRequester() } }

    // && binds tighter than ||, so only the Favourites card (key country_favorites) counts as
    // country level; favourite list entries count as channel level.
    val onFocusChanged: (IptvFocusTarget) -> Unit = { target ->
        lastFocusTarget.value = target
        viewLevel.value = if (target.area == IptvFocusArea.COUNTRY || target.area == IptvFocusArea.FAVORITES &&
            target.key == "country_favorites"
        ) IptvViewLevel.COUNTRY else IptvViewLevel.CHANNEL
    }
    // Keeps the playing channel's group open when it belongs to the clicked country; otherwise the
    // key becomes null and the first group opens.
    val onCountryClick: (IptvCountry) -> Unit = { clicked ->
        selectedCountry.value = clicked
        expandedGroupKey.value = selectedChannel
            ?.takeIf { channel -> clicked.channels.any { it.channelId == channel.channelId } }
            ?.group?.let(::iptvChannelGroupKey)
        scope.launch {
            // A new country shows its channel list from the top.
            channelListState.scrollToItem(0)
            IptvStorage.saveLastSelectedCountry(context, clicked.countryKey)
        }
    }
    // Choosing the channel that is already playing (and not an archived programme) opens full
    // screen; any other channel starts playing in the preview.
    val openChannel: (IptvCountry?, IptvChannel, IptvChannelListMode) -> Unit = { channelCountry, channel, mode ->
        if (channel.channelId == selectedChannel?.channelId && playback.archiveProgramme.value == null) {
            playback.fullscreen.value = true
        } else {
            playback.play(channel)
        }
        channelCountry?.let { selectedCountry.value = it }
        channelListMode.value = mode
        scope.launch {
            // Falls back to the channel's own land when no country is known, then re-reads the
            // recent list so it shows this channel.
            IptvStorage.recordChannelOpened(context, channelCountry?.countryKey ?: channel.land, channel, mode.name)
            recentChannels.value = IptvStorage.readRecentChannels(context)
        }
    }
    val onChannelClick: (IptvChannel) -> Unit = { channel -> openChannel(country, channel, IptvChannelListMode.COUNTRY) }
    // Looks up the country that contains the favourite so the country selection follows it; if
    // none does, the selection is left unchanged.
    val onFavoriteChannelClick: (IptvChannel) -> Unit = { channel ->
        selectedFavoriteChannelId.value = channel.channelId
        val channelCountry = countries.value.firstOrNull { c -> c.channels.any { it.channelId == channel.channelId } }
        openChannel(channelCountry, channel, IptvChannelListMode.FAVORITES)
    }
    // The favourite change and the refresh of the favourite lists run on the coroutine scope.
    val onChannelFavoriteClick: (IptvChannel, Boolean) -> Unit = { channel, favorite ->
        scope.launch {
            setFavoriteAndRefresh(context, channel, favorite, countries, favoriteChannels, selectedFavoriteChannelId)
        }
    }
    // Used by the full-screen player: it always plays, opens the channel's group and records the
    // open, but does not re-read the recent list.
    val onChannelSelected: (IptvCountry, IptvChannel, IptvChannelListMode) -> Unit = { channelCountry, channel, mode ->
        selectedCountry.value = channelCountry
        channelListMode.value = mode
        expandedGroupKey.value = iptvChannelGroupKey(channel.group)
        playback.play(channel)
        scope.launch {
            IptvStorage.recordChannelOpened(context, channelCountry.countryKey, channel, mode.name)
        }
    }
    // For example, with five channels and the fourth of them playing, stepping 1 plays the fifth,
    // and stepping 1 again wraps to the first; floorMod keeps the index inside the list.
    val stepChannel: (Int) -> Unit = { step ->
        // CH+/CH- walk the list the playing channel was chosen from, wrapping at its ends.
        val list = when {
            channelListMode.value == IptvChannelListMode.FAVORITES -> favorites
            // The opened group is walked only if it contains the playing channel; otherwise the
            // whole country is walked.
            openedGroupChannels.any { it.channelId == selectedChannel?.channelId } -> openedGroupChannels
            else -> country?.channels.orEmpty()
        }
        val index = list.indexOfFirst { it.channelId == selectedChannel?.channelId }
        if (list.isNotEmpty()) {
            val next = list[Math.floorMod(index + step, list.size)]
            expandedGroupKey.value = iptvChannelGroupKey(next.group)
            playback.play(next)
            // Recorded with the current list mode and the selected country, or the channel's land
            // when no country is selected.
            scope.launch { IptvStorage.recordChannelOpened(context, country?.countryKey ?: next.land, next, channelListMode.value.name) }
        }
    }

    // Returning to the screen, or a finished load, puts focus back where it was.
    LaunchedEffect(loading, focusReturnRequest, playback.fullscreen.value) {
        // Before loading ends there are no items to focus.
        if (loading) return@LaunchedEffect
        // Waits one frame so the items and their FocusRequesters are attached before focus is
        // requested.
        withFrameNanos { }
        // In full screen only the player's root is focused.
        if (playback.fullscreen.value) {
            fullscreenFocusRequester.requestFocusSafely()
            return@LaunchedEffect
        }
        val target = lastFocusTarget.value
        when (target.area) {
            // An id that is not in the opened group yields index -1, which is clamped to 0 so the
            // list scrolls to its top.
            IptvFocusArea.CHANNEL -> requestLazyListItemFocus(
                scope, channelListState, openedGroupChannels.indexOfFirst { it.channelId == target.key }.coerceAtLeast(0),
                channelFocusRequesters[target.key]
            )
            IptvFocusArea.FAVORITES -> requestLazyListItemFocus(
                scope, channelListState, favorites.indexOfFirst { it.channelId == target.key }.coerceAtLeast(0),
                favoriteListChannelFocusRequesters[target.key] ?: favoritesCountryFocusRequester
            )
            // A group-only list has no country column: focus starts in the groups.
            IptvFocusArea.COUNTRY -> if (groupOnlyMode) { countryListExpanded.value = false; false } else requestLazyListItemFocus(
                scope, countryListState, countries.value.indexOfFirst { it.countryKey == target.key } + 1,
                countryFocusRequesters[target.key] ?: favoritesCountryFocusRequester
            )
            else -> false
        }.let { focused ->
            if (!focused) {
                // Reached when the chosen target could not be focused, including group-only mode,
                // which has no country column.
                requestLastKnownFocus(
                    emptyMap(), favoriteListChannelFocusRequesters, favoritesCountryFocusRequester, countryFocusRequesters,
                    channelGroupFocusRequesters, channelFocusRequesters, emptyStateFocusRequester, lastFocusTarget,
                    recentChannels, favoriteChannels, countries
                )
            }
        }
    }
    // Left from the group column unfolds the country column; focus follows onto the selected country.
    LaunchedEffect(countryListExpanded.value) {
        // Runs only when the column is unfolded after loading and focus is not already in the
        // country column.
        if (!countryListExpanded.value || loading || lastFocusTarget.value.area == IptvFocusArea.COUNTRY) return@LaunchedEffect
        withFrameNanos { }
        // In favourites mode, or without a selected country, focus goes to the Favourites card.
        if (channelListMode.value == IptvChannelListMode.FAVORITES || country == null) {
            favoritesCountryFocusRequester.requestFocusSafely()
        } else {
            // The +1 again skips the Favourites card item.
            requestLazyListItemFocus(
                scope, countryListState, countries.value.indexOf(country) + 1, countryFocusRequesters[country.countryKey]
            )
        }
    }
    // Also runs once on first composition, reporting false.
    LaunchedEffect(playback.fullscreen.value) { onPlayerModeChanged(playback.fullscreen.value) }

    // The browsing layout is not composed in full screen; the state remembered above survives, so
    // leaving full screen brings back the same selection and focus.
    if (playback.fullscreen.value) {
        IptvFullscreenPlayer(
            playback = playback,
            countries = countries.value,
            selectedCountry = country,
            channelListMode = channelListMode.value,
            displayMetadata = metadata,
            favoriteChannels = favorites,
            epgDataStatus = epgDataStatus,
            hasAvailableEpgData = hasAvailableEpgData,
            rootFocusRequester = fullscreenFocusRequester,
            onOpenDrawer = onOpenDrawer,
            onChannelSelected = onChannelSelected,
            onStepChannel = stepChannel,
            onToggleFavorite = { channel, favorite -> onChannelFavoriteClick(channel, favorite) },
        )
        return
    }

    // The preview handler sees keys before any child does, while onKeyEvent gets only keys the
    // children left unhandled.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onFocusChanged { screenHasFocus.value = it.hasFocus && !it.isFocused }
            .onPreviewKeyEvent(
                IptvScreenKeyHandler(
                    groupOnlyMode, onOpenDrawer, viewLevel, screenHasFocus, emptyMap(), favoriteListChannelFocusRequesters,
                    favoritesCountryFocusRequester, countryFocusRequesters, channelGroupFocusRequesters,
                    channelFocusRequesters, emptyStateFocusRequester, lastFocusTarget, recentChannels, favoriteChannels, countries
                )
            )
            .onKeyEvent { event ->
                // CH+/CH- switch the preview to the neighbour channel.
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown is handled, so one press moves one channel.
                when (event.key) {
                    Key.ChannelUp -> { stepChannel(1); true }
                    Key.ChannelDown -> { stepChannel(-1); true }
                    else -> false
                }
            }
            .focusable()
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        when {
            // Nothing is drawn while loading, to avoid flashing the empty-state text.
            loading -> Unit
            // The message is focusable so that Left can still open the drawer from an empty
            // screen.
            countries.value.isEmpty() -> Text(
                text = stringResource(if (loadFailed) R.string.iptv_local_data_load_failed else R.string.iptv_no_channel_list_saved),
                modifier = Modifier
                    .align(Alignment.Center)
                    .focusRequester(emptyStateFocusRequester)
                    .onKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) { onOpenDrawer(); true } else false
                    }
                    .focusable(),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium
            )
            else -> Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The country column is left out in group-only mode.
                if (!groupOnlyMode) {
                    LazyColumn(
                        state = countryListState,
                        modifier = Modifier.width(if (countryListExpanded.value) 230.dp else 180.dp).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Its key matches the one onFocusChanged treats as country level.
                        item(key = "country_favorites") {
                            CountryFavoritesItem(
                                favorites, favoritesCountryFocusRequester, onOpenDrawer, onFocusChanged, channelListMode,
                                countryListExpanded, countries.value, scope, countryListState, countryFocusRequesters,
                                favoriteListChannelFocusRequesters
                            )
                        }
                        // CountryItemContent returns an item content function, which is called
                        // here with this item scope and the index; the first channel of the opened
                        // group, or the empty-state requester, is passed as the target for moving
                        // right.
                        items(count = countries.value.size, key = { countries.value[it].countryKey }) { index ->
                            CountryItemContent(
                                countries.value, metadata, country, countryFocusRequesters, onOpenDrawer, channelListMode,
                                countryListExpanded, countries.value, scope, countryListState, favoritesCountryFocusRequester,
                                onCountryClick, groupedChannelList, openedChannelGroup,
                                openedGroupChannels.firstOrNull()?.let { channelFocusRequesters[it.channelId] } ?: emptyStateFocusRequester,
                                channelGroupFocusRequesters, channelFocusRequesters, selectedChannel, onFocusChanged
                            ).invoke(this, index)
                        }
                    }
                }
                // The group column is shown only in country mode and only when the country has
                // groups.
                if (channelListMode.value == IptvChannelListMode.COUNTRY && groupedChannelList.groups.isNotEmpty()) {
                    LazyColumn(
                        state = channelGroupListState,
                        modifier = Modifier.width(if (channelGroupListExpanded.value) 230.dp else 190.dp).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        itemsIndexed(groupedChannelList.groups, key = { _, group -> group.key }) { index, group ->
                            ChannelGroupCard(
                                group = group,
                                selected = group.key == openedChannelGroup?.key,
                                focusRequester = channelGroupFocusRequesters[group.key] ?: FocusRequester(),
                                onMoveLeft = CloseChannelGroupList(groupOnlyMode, onOpenDrawer, channelGroupListExpanded, countryListExpanded),
                                onMoveRight = OpenExpandedChannelGroup(
                                    group, expandedGroupKey.value, { expandedGroupKey.value = it }, scope,
                                    channelGroupListExpanded, selectedChannel, channelListState, channelFocusRequesters
                                ),
                                onMoveUp = FocusPreviousGroup(groupedChannelList, index, scope, channelGroupListState, channelGroupFocusRequesters),
                                onMoveDown = FocusNextGroup(groupedChannelList, index, scope, channelGroupListState, channelGroupFocusRequesters),
                                onFocused = ChannelGroupFocused(onFocusChanged, group, channelGroupListExpanded),
                                onClick = OpenChannelGroupAction(
                                    group, expandedGroupKey.value, { expandedGroupKey.value = it }, scope,
                                    channelGroupListExpanded, selectedChannel, channelListState, channelFocusRequesters
                                ),
                            )
                        }
                    }
                }
                // Equal weight with the preview pane, so the two share the width left after the
                // fixed columns.
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    if (channelListMode.value == IptvChannelListMode.FAVORITES) {
                        if (favorites.isEmpty()) {
                            // The message is drawn above the list, which is empty in that case.
                            Text(stringResource(R.string.iptv_no_favorites_saved), color = MaterialTheme.colorScheme.onBackground)
                        }
                        LazyColumn(state = channelListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Favourites get their own requester maps and call onFocusChanged with
                            // the FAVORITES area.
                            items(count = favorites.size, key = { favorites[it].channelId }) { index ->
                                IptvCountryFavoriteItemContent(
                                    favorites, metadata, selectedChannel, favoriteChannelIds, epgDataStatus, hasAvailableEpgData,
                                    favoriteListChannelFocusRequesters, favoriteListFavoriteFocusRequesters, onChannelFavoriteClick,
                                    { channel -> onFocusChanged(IptvFocusTarget(IptvFocusArea.FAVORITES, channel.channelId)) },
                                    onFavoriteChannelClick, scope, countryListExpanded, favoritesCountryFocusRequester, favorites,
                                    channelListState
                                ).invoke(this, index)
                            }
                        }
                    } else {
                        // Shown when neither the opened group nor the ungrouped list has channels.
                        if (openedGroupChannels.isEmpty()) {
                            Text(stringResource(R.string.iptv_no_channels_for_country), color = MaterialTheme.colorScheme.onBackground)
                        }
                        LazyColumn(state = channelListState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Channel ids are the item keys, so every card keeps its state when
                            // the group changes.
                            itemsIndexed(openedGroupChannels, key = { _, channel -> channel.channelId }) { index, channel ->
                                ChannelCard(
                                    channel = channel,
                                    displayMetadata = metadata,
                                    showGroup = false,
                                    showFavoriteActions = false,
                                    selected = channel.channelId == selectedChannel?.channelId,
                                    isFavorite = channel.channelId in favoriteChannelIds,
                                    epgDataStatus = epgDataStatus,
                                    hasAvailableEpgData = hasAvailableEpgData,
                                    focusRequester = channelFocusRequesters[channel.channelId] ?: FocusRequester(),
                                    favoriteFocusRequester = channelFavoriteFocusRequesters[channel.channelId],
                                    onMoveLeft = if (openedChannelGroup != null) {
                                        // With a group open, Left returns to that group's card in
                                        // the group column.
                                        RestoreOpenedChannelGroupFocus(
                                            scope, channelGroupListState, openedGroupIndex, channelGroupFocusRequesters,
                                            openedChannelGroup, channelGroupListExpanded
                                        )
                                    } else {
                                        // Without groups, Left goes to the drawer or the country
                                        // column, depending on groupOnlyMode.
                                        GroupOpenOrExpandAction(groupOnlyMode, onOpenDrawer, countryListExpanded)
                                    },
                                    onMoveRight = FocusFavoriteRequester(channelFavoriteFocusRequesters, channel),
                                    onMoveUp = FocusPreviousOpenedChannel(openedGroupChannels, index, scope, channelListState, channelFocusRequesters),
                                    onMoveDown = FocusNextOpenedChannel(openedGroupChannels, index, scope, channelListState, channelFocusRequesters),
                                    onSetFocusToFavorite = FocusChannelRequester(channelFocusRequesters, channel),
                                    onFavoriteMoveUp = ChannelFavoritePreviousFocus(
                                        index, scope, channelListState, channelFavoriteFocusRequesters, openedGroupChannels
                                    ),
                                    onFavoriteMoveDown = ChannelFavoriteNextFocus(
                                        index, openedGroupChannels, scope, channelListState, channelFavoriteFocusRequesters
                                    ),
                                    onToggleFavorite = ChannelFavoriteToggle(onChannelFavoriteClick, channel),
                                    onFocused = ChannelSelectFocus(onFocusChanged, channel, channelGroupListExpanded),
                                    onClick = ChannelClick(onChannelClick, channel),
                                )
                            }
                        }
                    }
                }
                // Takes the other half of the remaining width.
                IptvPreviewPane(
                    channel = selectedChannel,
                    displayMetadata = metadata,
                    playback = playback,
                    isFavorite = selectedChannel?.channelId in favoriteChannelIds,
                    fullscreenFocusRequester = fullscreenFocusRequester,
                    favoriteFocusRequester = previewFavoriteFocusRequester,
                    onToggleFavorite = { channel, favorite -> onChannelFavoriteClick(channel, favorite) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * The preview pane: the playing channel in a 16:9 box, its name and server, and the buttons for
 * full screen and favourite.
 */
@Composable
private fun IptvPreviewPane(
    channel: IptvChannel?,
    displayMetadata: IptvStorage.DisplayMetadata,
    playback: IptvPlayback,
    isFavorite: Boolean,
    fullscreenFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    onToggleFavorite: (IptvChannel, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The 16:9 video area keeps its shape at any column width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            if (channel == null) {
                Text(stringResource(R.string.iptv_player_preview_placeholder), color = Color.White)
            } else {
                // The preview draws the shared player's video, so switching channels reuses the
                // same surface.
                IptvVideoSurface(playback.player, Modifier.fillMaxSize())
            }
        }
        // Without a channel, the name, badge, buttons and guide are skipped.
        if (channel == null) {
            Text(stringResource(R.string.iptv_no_channel_selected), color = MaterialTheme.colorScheme.onBackground)
            return@Column
        }
        Text(
            text = channel.channelName,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        IptvServerBadge(playback)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Setting the flag makes IptvScreen replace the whole layout with the full-screen
            // player.
            Button(
                onClick = { playback.fullscreen.value = true },
                modifier = Modifier.focusRequester(fullscreenFocusRequester).tvFocusBorder()
            ) {
                Icon(Icons.Filled.Fullscreen, contentDescription = null)
                Text(stringResource(R.string.iptv_player_fullscreen), modifier = Modifier.padding(start = 6.dp))
            }
            // Sends the opposite of the current state, so the same button adds and removes.
            Button(
                onClick = { onToggleFavorite(channel, !isFavorite) },
                modifier = Modifier.focusRequester(favoriteFocusRequester).tvFocusBorder()
            ) {
                // The icon and its spoken description both follow the current favourite state.
                Icon(
                    if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = stringResource(
                        if (isFavorite) R.string.iptv_player_remove_favorite else R.string.iptv_player_add_favorite
                    )
                )
            }
        }
        // The channel's current and next programmes from the guide.
        IptvEpgContent(
            channelName = channel.channelName,
            channelId = channel.channelId,
            epgDataStatus = AppState.epgDataStatus.value,
            hasAvailableEpgData = AppState.hasAvailableEpgData.value,
            modifier = Modifier.weight(1f),
        )
    }
}

/** The server the stream plays from, or that it is still connecting. */
@Composable
internal fun IptvServerBadge(playback: IptvPlayback, color: Color = MaterialTheme.colorScheme.onBackground) {
    // Null while no server is connected yet.
    val serverNumber = playback.connectedServerNumber.value
    Text(
        text = if (serverNumber != null) {
            stringResource(R.string.iptv_connected_server_badge, serverNumber)
        } else {
            stringResource(R.string.iptv_connecting_to_server)
        },
        color = color,
        style = MaterialTheme.typography.bodySmall
    )
}

/** A SurfaceView the player draws its video on. */
@Composable
internal fun IptvVideoSurface(player: ExoPlayer, modifier: Modifier = Modifier) {
    // The factory attaches each new SurfaceView to the player; onRelease detaches it when the view
    // is released.
    AndroidView(
        factory = { viewContext -> SurfaceView(viewContext).also { player.setVideoSurfaceView(it) } },
        onRelease = { view -> player.clearVideoSurfaceView(view) },
        modifier = modifier
    )
}
