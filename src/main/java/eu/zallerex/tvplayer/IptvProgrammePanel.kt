/*
 * Shows a channel's programmes in a live tab and an archive tab, and moves D-pad focus between the
 * tabs, the rows and the programme details. Programmes are loaded from EpgStorage per channel and
 * tab, and each row gets a FocusRequester keyed by programmePlaybackKey. The focused index, the
 * selected programme and the overlay flag live in remembered holders. The panel passes these
 * holders to ProgrammeItemContent and to the helpers below, so row actions change the state the
 * panel reads. The focus helpers scroll the LazyListState in a coroutine and wait a frame before
 * requesting focus, because a row that is not composed cannot take it. With the overlay flag set,
 * details sit beside the list; with a selection and no flag, they open in a Dialog. Closing either
 * puts focus back on the last focused row.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One day is 86,400,000 ms; it is multiplied by the catch-up days to get the archive range.
 */
private const val PROGRAMME_DAY_MILLIS = 24L * 60L * 60L * 1000L
/**
 * The live tab reads from now to three days ahead.
 */
private const val LIVE_PROGRAMME_RANGE_MILLIS = 3L * PROGRAMME_DAY_MILLIS
/**
 * Passed to every read as the limit on how many programmes come back.
 */
private const val PROGRAMME_PANEL_LIMIT = 500

/**
 * The programme panel of the full-screen player: the playing channel's programmes in a live and an
 * archive tab. A row that has not started opens its details, the airing row returns to live, a row
 * inside the catch-up window is handed to [onArchiveProgrammeSelected] for playback, older rows open
 * their details. Right (or Info) on a row shows its details beside the list. [focusRequest] moves the
 * focus into the list each time it changes.
 */
@Composable
internal fun IptvProgrammePanel(
    channel: IptvChannel,
    selectedTab: IptvProgrammeTab,
    onTabSelected: (IptvProgrammeTab) -> Unit,
    activeArchiveProgramme: EpgProgramme?,
    onReturnToLive: () -> Unit,
    onArchiveProgrammeSelected: (EpgProgramme) -> Unit,
    onMoveLeft: () -> Unit,
    onInteraction: () -> Unit,
    focusRequest: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Created once per panel and shared by both places that show details.
    val repository = remember { ProgrammeMetadataRepository(context) }
    // Negative values clamp to 0, and blank or non-numeric values become 0. " 7 " gives 7 and "-2"
    // gives 0.
    val catchupDays = channel.catchupDays.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
    // Null means the programmes are still loading. Changing channel or tab recreates it as null,
    // which hides the empty message until the load below finishes.
    var programmes by remember(channel.channelId, selectedTab) { mutableStateOf<List<EpgProgramme>?>(null) }
    val programmeListState = rememberLazyListState()
    // Not keyed, so it survives tab changes until the initial focus effect overwrites it.
    val focusedProgrammeIndex = remember { mutableIntStateOf(0) }
    val selectedProgrammeForDialog = remember { mutableStateOf<EpgProgramme?>(null) }
    val programmeInfoOverlayVisible = remember { mutableStateOf(false) }
    val programmeInfoCloseFocusRequest = remember { mutableIntStateOf(0) }
    val programmeInfoCloseFocusRequester = remember { FocusRequester() }
    val programmeInfoScrollState = rememberScrollState()
    val tabFocusRequester = remember { FocusRequester() }

    // Reloads for each channel or tab. Without catch-up days, the archive tab is empty without a
    // read.
    LaunchedEffect(channel.channelId, selectedTab) {
        val now = System.currentTimeMillis()
        programmes = try {
            if (selectedTab == IptvProgrammeTab.LIVE) {
                EpgStorage.readProgrammesForChannelInTimeRange(
                    context, channel.channelName, channel.channelId, now, now + LIVE_PROGRAMME_RANGE_MILLIS, PROGRAMME_PANEL_LIMIT
                )
            } else if (catchupDays > 0) {
                EpgStorage.readProgrammesForChannelInTimeRange(
                    context, channel.channelName, channel.channelId, now - catchupDays * PROGRAMME_DAY_MILLIS, now, PROGRAMME_PANEL_LIMIT
                )
            } else {
                emptyList()
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so a switch ends this load instead of leaving an empty list
            // behind. Any other failure shows as an empty list.
            throw cancellation
        } catch (_: Exception) {
            emptyList()
        }
    }

    val list = programmes.orEmpty()
    // A new list gets new requesters. Programmes with equal keys share one requester, because
    // associate keeps only the last one.
    val programmeFocusRequesters = remember(list) { list.associate { programmePlaybackKey(it) to FocusRequester() } }

    // The live tab starts at the airing programme, the archive tab at the latest one.
    LaunchedEffect(focusRequest, programmes) {
        // Waits until loading is done. The effect runs again whenever focusRequest changes.
        val loaded = programmes ?: return@LaunchedEffect
        // With nothing to focus in the list, focus goes to the selected tab.
        if (loaded.isEmpty()) {
            runCatching { tabFocusRequester.requestFocus() }
            return@LaunchedEffect
        }
        val index = if (selectedTab == IptvProgrammeTab.LIVE) 0 else loaded.lastIndex
        focusProgramme(loaded, onInteraction, coroutineScope, focusedProgrammeIndex, programmeListState, programmeFocusRequesters, index)
    }

    val selected = selectedProgrammeForDialog.value
    // Serves both the overlay and the dialog. It hides the details, clears the selection, and then
    // refocuses the last focused row.
    fun closeDetails() {
        setProgrammeInfoOverlayVisible(programmeInfoOverlayVisible, false)
        setSelectedProgramme(selectedProgrammeForDialog, null)
        focusProgramme(list, onInteraction, coroutineScope, focusedProgrammeIndex, programmeListState, programmeFocusRequesters, focusedProgrammeIndex.intValue)
    }

    Box(modifier = modifier.fillMaxHeight()) {
        // Shown only when the flag is set and a programme is selected. The same selection with the
        // flag off opens the Dialog below instead.
        if (programmeInfoOverlayVisible.value && selected != null) {
            ProgrammeDetails(
                programme = selected,
                channelId = channel.channelId,
                repository = repository,
                subtitle = channel.channelName,
                closeFocusRequester = programmeInfoCloseFocusRequester,
                scrollState = programmeInfoScrollState,
                onClose = ::closeDetails,
                onMoveRight = {
                    focusProgramme(list, onInteraction, coroutineScope, focusedProgrammeIndex, programmeListState, programmeFocusRequesters, focusedProgrammeIndex.intValue)
                },
                // Beside the list, to its left, outside the panel's own width.
                modifier = Modifier.layout { measurable, constraints ->
                    val details = measurable.measure(Constraints.fixed(520.dp.roundToPx(), constraints.maxHeight))
                    // The layout reports zero width, so the panel's own size does not change. The
                    // details are placed their width plus 16 dp to the left; at 520 dp wide, x is
                    // -536 dp.
                    layout(0, constraints.maxHeight) { details.place(-details.width - 16.dp.roundToPx(), 0) }
                },
            )
        }
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only the selected tab carries tabFocusRequester. Focus sent to the tabs from
                    // an empty list or from the first row therefore lands on the active tab.
                    IptvProgrammeTab.entries.forEach { tab ->
                        Surface(
                            modifier = Modifier
                                .then(if (tab == selectedTab) Modifier.focusRequester(tabFocusRequester) else Modifier)
                                .tvFocusBorder(shape = RoundedCornerShape(18.dp))
                                .clickable {
                                    onInteraction()
                                    onTabSelected(tab)
                                },
                            shape = RoundedCornerShape(18.dp),
                            color = if (tab == selectedTab) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            Text(
                                text = stringResource(
                                    if (tab == IptvProgrammeTab.LIVE) R.string.iptv_programme_tab_live else R.string.iptv_programme_tab_archive
                                ),
                                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
                // The empty message shows only after loading has finished, not while programmes is
                // still null.
                if (programmes != null && list.isEmpty()) {
                    Text(
                        text = stringResource(
                            if (selectedTab == IptvProgrammeTab.LIVE) R.string.iptv_programme_live_empty else R.string.iptv_programme_archive_empty
                        ),
                        modifier = Modifier.padding(top = 16.dp),
                    )
                    // Adds a hint when AppState reports that no EPG data is available.
                    if (!AppState.hasAvailableEpgData.value) {
                        Text(
                            text = stringResource(R.string.iptv_programme_data_added_later),
                            modifier = Modifier.padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Builds the renderer that is called for each index below. It receives the mutable
                // focus, selection and overlay holders.
                val itemContent = ProgrammeItemContent(
                    items = list,
                    activeArchiveProgramme = activeArchiveProgramme,
                    programmeFocusRequesters = programmeFocusRequesters,
                    onReturnToLive = onReturnToLive,
                    catchupDays = catchupDays,
                    onArchiveProgrammeSelected = onArchiveProgrammeSelected,
                    onMoveLeft = onMoveLeft,
                    programmeInfoOverlayVisible = programmeInfoOverlayVisible,
                    programmeInfoCloseFocusRequest = programmeInfoCloseFocusRequest,
                    coroutineScope = coroutineScope,
                    programmeInfoCloseFocusRequester = programmeInfoCloseFocusRequester,
                    focusedProgrammeIndex = focusedProgrammeIndex,
                    programmes = list,
                    onInteraction = onInteraction,
                    programmeListState = programmeListState,
                    selectedProgrammeForDialog = selectedProgrammeForDialog,
                    programmeInfoScrollState = programmeInfoScrollState,
                )
                // Converts the 48 dp swipe distance to pixels for the gesture handler.
                val swipeThreshold = with(androidx.compose.ui.platform.LocalDensity.current) { 48.dp.toPx() }
                LazyColumn(
                    state = programmeListState,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        // Up from the first row goes to the tabs.
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && focusedProgrammeIndex.intValue == 0) {
                                // Preview handlers run on the parent before the row. Returning
                                // true at index 0 keeps the row's own Up handler from running. At
                                // other indices the key goes on to the row.
                                runCatching { tabFocusRequester.requestFocus() }
                                true
                            } else {
                                false
                            }
                        }
                        .pointerInput(list) {
                            // The pointerInput is keyed on the list, so the swipe detector
                            // restarts with the new list. awaitEachGesture handles one gesture per
                            // loop.
                            awaitEachGesture {
                                awaitProgrammeSwipe(
                                    swipeThreshold, list, focusedProgrammeIndex, onInteraction, coroutineScope,
                                    programmeListState, programmeFocusRequesters,
                                )
                            }
                        },
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys come from programmePlaybackKey, so rows keep their identity when the
                    // list reloads.
                    items(
                        count = list.size,
                        key = ProgrammeItemKey({ _, item -> programmePlaybackKey(item as EpgProgramme) }, list),
                        contentType = ProgrammeItemContentType(list),
                    ) { index ->
                        itemContent(this, index)
                    }
                }
            }
        }
    }

    // Details of a programme picked with OK, outside the side overlay.
    if (selected != null && !programmeInfoOverlayVisible.value) {
        // Dismissing the dialog closes the details the same way the close action does, so focus
        // returns to the row.
        Dialog(onDismissRequest = ::closeDetails) {
            val dialogScrollState = rememberScrollState()
            val dialogCloseFocusRequester = remember { FocusRequester() }
            LaunchedEffect(selected) {
                dialogScrollState.resetProgrammeInfoScroll()
                // Waits one frame so the close button is composed before it is asked to take
                // focus. Any failure of that request is ignored.
                withFrameNanos { }
                runCatching { dialogCloseFocusRequester.requestFocus() }
            }
            ProgrammeDetails(
                programme = selected,
                channelId = channel.channelId,
                repository = repository,
                subtitle = channel.channelName,
                closeFocusRequester = dialogCloseFocusRequester,
                scrollState = dialogScrollState,
                onClose = ::closeDetails,
                onMoveRight = {},
                modifier = Modifier.width(640.dp),
            )
        }
    }
}

/**
 * One programme: time, title, and whether it is airing or playing from the archive. Left, up and
 * down go to the handlers; right or Info opens the details beside the list ([onEnter]).
 */
@Composable
internal fun IptvProgrammeListRow(
    programme: EpgProgramme,
    programmeRequester: FocusRequester?,
    isAiring: Boolean,
    isArchive: Boolean,
    onMoveLeft: () -> Unit,
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
    onEnter: () -> Unit,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (programmeRequester != null) Modifier.focusRequester(programmeRequester) else Modifier)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Key-up events are ignored. Left is always consumed. Up and Down are consumed
                // only when their handler returns true, so a handler that returns false lets the
                // key go on to other handling. Right and Info open the details.
                when (event.key) {
                    Key.DirectionLeft -> {
                        onMoveLeft()
                        true
                    }
                    Key.DirectionUp -> onMoveUp()
                    Key.DirectionDown -> onMoveDown()
                    Key.DirectionRight, Key.Info -> {
                        onEnter()
                        true
                    }
                    else -> false
                }
            }
            .tvFocusBorder(shape = shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = when {
            // The archive colour wins over the airing colour when both apply.
            isArchive -> MaterialTheme.colorScheme.secondaryContainer
            isAiring -> MaterialTheme.colorScheme.primaryContainer
            else -> MaterialTheme.colorScheme.surfaceVariant
        },
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // Shows the time range, followed by " · " and the "now" label when the programme is
            // airing.
            Text(
                text = formatProgrammeTimeRange(programme.startEpochMillis, programme.stopEpochMillis) +
                    if (isAiring) " \u00b7 " + stringResource(R.string.epg_now) else "",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // A blank title is replaced by the placeholder string.
            Text(
                text = programme.title.ifBlank { stringResource(R.string.epg_programme_without_title) },
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Identifies a programme across reloads of the list: its EPG channel, start and stop. */
internal fun programmePlaybackKey(programme: EpgProgramme): String =
    "${programme.epgChannelId}|${programme.startEpochMillis}|${programme.stopEpochMillis}"

/** Over, and started no earlier than the channel's catch-up days before [now]. */
internal fun isProgrammeInsideArchiveWindow(programme: EpgProgramme, now: Long, catchupDays: Int): Boolean =
    catchupDays > 0 && programme.stopEpochMillis <= now &&
        programme.startEpochMillis >= now - catchupDays * PROGRAMME_DAY_MILLIS

/**
 * These accessors give the panel and its helpers one shared path to the remembered holders.
 */
internal fun readSelectedProgramme(selectedProgramme: MutableState<EpgProgramme?>): EpgProgramme? = selectedProgramme.value

internal fun setSelectedProgramme(selectedProgramme: MutableState<EpgProgramme?>, programme: EpgProgramme?) {
    selectedProgramme.value = programme
}

internal fun setFocusedProgrammeIndex(focusedProgrammeIndex: MutableIntState, index: Int) {
    focusedProgrammeIndex.intValue = index
}

internal fun setProgrammeInfoOverlayVisible(programmeInfoOverlayVisible: MutableState<Boolean>, visible: Boolean) {
    programmeInfoOverlayVisible.value = visible
}

// Scrolls the list so the row at index stands in the middle of the visible rows.
internal fun centerProgramme(
    programmes: List<EpgProgramme>,
    coroutineScope: CoroutineScope,
    programmeListState: LazyListState,
    index: Int,
) {
    // An index outside the list is ignored.
    if (index !in programmes.indices) return
    coroutineScope.launch {
        // The visible row count is read when the coroutine runs, and the target row is placed at
        // half of it. With 7 visible rows, index 10 scrolls to 7 and sits in the middle; index 2
        // scrolls to 0.
        val visibleRows = programmeListState.layoutInfo.visibleItemsInfo.size
        programmeListState.animateScrollToItem((index - visibleRows / 2).coerceAtLeast(0))
    }
}

/** Focuses the row at index, scrolling it into view first; false when there is no such row. */
internal fun focusProgramme(
    programmes: List<EpgProgramme>,
    onInteraction: () -> Unit,
    coroutineScope: CoroutineScope,
    focusedProgrammeIndex: MutableIntState,
    programmeListState: LazyListState,
    programmeFocusRequesters: Map<String, FocusRequester>,
    index: Int,
): Boolean {
    // Returning false for a missing row lets the row's key handler leave Up or Down unconsumed.
    val programme = programmes.getOrNull(index) ?: return false
    // The index and onInteraction are updated right away, before the scroll finishes.
    focusedProgrammeIndex.intValue = index
    onInteraction()
    coroutineScope.launch {
        // The list scrolls only when the row is off screen. It then waits a frame so the row is
        // composed and its requester is attached.
        if (programmeListState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            programmeListState.scrollToItem(index)
            withFrameNanos { }
        }
        // A missing requester or a failed request is ignored.
        programmeFocusRequesters[programmePlaybackKey(programme)]?.let { runCatching { it.requestFocus() } }
    }
    return true
}

// Moves the focus to the close icon of the details beside the list, or back to the focused row.
internal fun iptvProgrammePanelFocusProgrammeInfoCloseIcon(
    scope: CoroutineScope,
    programmeInfoCloseFocusRequester: FocusRequester,
    focusedProgrammeIndex: MutableIntState,
    programmes: List<EpgProgramme>,
    programmeFocusRequesters: Map<String, FocusRequester>,
) {
    scope.launch {
        // If the close icon cannot take focus because requestFocus throws, focus falls back to the
        // focused row, when that row still exists.
        if (runCatching { programmeInfoCloseFocusRequester.requestFocus() }.isFailure) {
            programmes.getOrNull(focusedProgrammeIndex.intValue)
                ?.let { programmeFocusRequesters[programmePlaybackKey(it)] }
                ?.let { runCatching { it.requestFocus() } }
        }
    }
}
