/*
 * Renders one row of a lazy programme list: for each index it works out whether the programme is
 * airing now or is the active archive item, builds key and click handlers, and passes them to
 * IptvProgrammeListRow. The handlers share state held by the caller. That state is the focused
 * index, the programme chosen for the info dialog, whether the info overlay is visible, and the
 * info panel's scroll position. The overlay and scroll state are changed from coroutines launched
 * in the given scope. Rows are matched to focus requesters and to the archive item by
 * programmePlaybackKey.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Is passed as the item content of a lazy list, so the list calls invoke once for each index
 * during composition.
 */
internal class ProgrammeItemContent(
    private val items: List<EpgProgramme>,
    private val activeArchiveProgramme: EpgProgramme?,
    private val programmeFocusRequesters: Map<String, FocusRequester>,
    private val onReturnToLive: () -> Unit,
    private val catchupDays: Int,
    private val onArchiveProgrammeSelected: (EpgProgramme) -> Unit,
    private val onMoveLeft: () -> Unit,
    private val programmeInfoOverlayVisible: MutableState<Boolean>,
    private val programmeInfoCloseFocusRequest: MutableIntState,
    private val coroutineScope: CoroutineScope,
    private val programmeInfoCloseFocusRequester: FocusRequester,
    private val focusedProgrammeIndex: MutableIntState,
    private val programmes: List<EpgProgramme>,
    private val onInteraction: () -> Unit,
    private val programmeListState: LazyListState,
    private val selectedProgrammeForDialog: MutableState<EpgProgramme?>,
    private val programmeInfoScrollState: ScrollState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes into items, while the up/down bounds below are checked against programmes.
        val programme = items[index]
        val currentTime = System.currentTimeMillis()
        // Uses a half-open interval: with start 1000 and stop 2000, a time of 2000 no longer
        // counts as airing.
        val isAiring = programme.startEpochMillis <= currentTime && programme.stopEpochMillis > currentTime
        // Compares playback keys rather than object identity, so an equal programme from a
        // reloaded list still counts as the archive item.
        val isArchive = activeArchiveProgramme != null &&
            programmePlaybackKey(activeArchiveProgramme) == programmePlaybackKey(programme)
        // Is null when the map holds no requester for this programme's key.
        val programmeRequester = programmeFocusRequesters[programmePlaybackKey(programme)]
        val onProgrammeMoveLeft = ProgrammePanelMoveLeft(
            onMoveLeft = onMoveLeft,
            programmeInfoOverlayVisible = programmeInfoOverlayVisible,
            programmeInfoCloseFocusRequest = programmeInfoCloseFocusRequest,
            scope = coroutineScope,
            programmeInfoCloseFocusRequester = programmeInfoCloseFocusRequester,
            focusedProgrammeIndex = focusedProgrammeIndex,
            programmes = programmes,
            programmeFocusRequesters = programmeFocusRequesters
        )
        // At the first row no focus move is attempted and the handler just yields true.
        val onMoveUp = {
            if (index > 0) {
                focusProgramme(
                    programmes = programmes,
                    onInteraction = onInteraction,
                    coroutineScope = coroutineScope,
                    focusedProgrammeIndex = focusedProgrammeIndex,
                    programmeListState = programmeListState,
                    programmeFocusRequesters = programmeFocusRequesters,
                    index = index - 1
                )
            } else {
                true
            }
        }
        val onMoveDown = {
            if (index < programmes.lastIndex) {
                focusProgramme(
                    programmes = programmes,
                    onInteraction = onInteraction,
                    coroutineScope = coroutineScope,
                    focusedProgrammeIndex = focusedProgrammeIndex,
                    programmeListState = programmeListState,
                    programmeFocusRequesters = programmeFocusRequesters,
                    index = index + 1
                )
            } else {
                true
            }
        }
        // Reads the selection before overwriting it, so the info scroll is reset only when a
        // different programme is chosen. Entering the same programme again keeps its scroll
        // position.
        val onEnter = {
            val selectedBeforeFocus = readSelectedProgramme(selectedProgrammeForDialog)
            val shouldResetInfoScroll = selectedBeforeFocus == null ||
                programmePlaybackKey(selectedBeforeFocus) != programmePlaybackKey(programme)
            setFocusedProgrammeIndex(focusedProgrammeIndex, index)
            setSelectedProgramme(selectedProgrammeForDialog, programme)
            if (shouldResetInfoScroll) {
                // scrollTo is a suspend call, so it runs in the coroutine scope while the overlay
                // is shown straight away.
                coroutineScope.launch {
                    programmeInfoScrollState.scrollTo(0)
                }
            }
            setProgrammeInfoOverlayVisible(programmeInfoOverlayVisible, true)
            onInteraction()
            centerProgramme(
                programmes = programmes,
                coroutineScope = coroutineScope,
                programmeListState = programmeListState,
                index = index
            )
        }
        // Upcoming programmes open the info dialog, the airing one returns to live,
        // archived ones inside the catch-up window start playback, older ones open the dialog
        val onClick = remember(programme, onReturnToLive, catchupDays, onArchiveProgrammeSelected) {
            {
                // Reads the time again at click time, so a row composed as upcoming can be treated
                // as airing if it has started since then.
                val now = System.currentTimeMillis()
                if (programme.startEpochMillis > now) {
                    setSelectedProgramme(selectedProgrammeForDialog, programme)
                } else if (programme.startEpochMillis <= now && programme.stopEpochMillis > now) {
                    onReturnToLive()
                } else if (isProgrammeInsideArchiveWindow(programme, now, catchupDays)) {
                    onArchiveProgrammeSelected(programme)
                } else {
                    setSelectedProgramme(selectedProgrammeForDialog, programme)
                }
            }
        }
        // The archive flag and the airing flag can both be true for the same row.
        IptvProgrammeListRow(
            programme = programme,
            programmeRequester = programmeRequester,
            isAiring = isAiring,
            isArchive = isArchive,
            onMoveLeft = onProgrammeMoveLeft,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            onEnter = onEnter,
            onClick = onClick
        )
    }
}
