package eu.zallerex.tvplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * What the programme panel of the full-screen player (IptvFullscreenOverlay.PROGRAMME) gets: the
 * playing channel, the open tab, and the calls it makes. A past programme handed to
 * [onArchiveProgrammeSelected] plays from the archive (or shows "archive not found").
 */
internal data class IptvProgrammePanelRequest(
    val channel: IptvChannel,
    val selectedTab: IptvProgrammeTab,
    val onTabSelected: (IptvProgrammeTab) -> Unit,
    val activeArchiveProgramme: EpgProgramme?,
    val onReturnToLive: () -> Unit,
    val onArchiveProgrammeSelected: (EpgProgramme) -> Unit,
    val onMoveLeft: () -> Unit,
    val onInteraction: () -> Unit,
    val focusRequest: Int,
    val modifier: Modifier,
)

/** Where the full-screen player puts its programme panel. */
internal var iptvProgrammePanelSlot: @Composable (IptvProgrammePanelRequest) -> Unit = { request ->
    IptvProgrammePanel(
        channel = request.channel,
        selectedTab = request.selectedTab,
        onTabSelected = request.onTabSelected,
        activeArchiveProgramme = request.activeArchiveProgramme,
        onReturnToLive = request.onReturnToLive,
        onArchiveProgrammeSelected = request.onArchiveProgrammeSelected,
        onMoveLeft = request.onMoveLeft,
        onInteraction = request.onInteraction,
        focusRequest = request.focusRequest,
        modifier = request.modifier,
    )
}
