package eu.zallerex.tvplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * What the programme panel of the full-screen player (IptvFullscreenOverlay.PROGRAMME) gets: the
 * playing channel, the open tab, and the calls it makes. Picking a past programme calls
 * [onPlayArchive]; the player then plays it from the archive (or shows "archive not found").
 */
internal data class IptvProgrammePanelRequest(
    val channel: IptvChannel,
    val programmeTab: IptvProgrammeTab,
    val onProgrammeTabChange: (IptvProgrammeTab) -> Unit,
    val archiveProgramme: EpgProgramme?,
    val epgDataStatus: EpgDataStatus,
    val hasAvailableEpgData: Boolean,
    val openRequest: Int,
    val focusRequester: FocusRequester,
    val onPlayArchive: (EpgProgramme) -> Unit,
    val onReturnToLive: () -> Unit,
    val onClose: () -> Unit,
    val modifier: Modifier,
)

/**
 * Where the programme panel sits. The panel itself (live/archive programme lists) belongs to the
 * programme panel issue and joins by setting this slot; until then the overlay stays empty.
 */
internal var iptvProgrammePanelSlot: @Composable (IptvProgrammePanelRequest) -> Unit = {}
