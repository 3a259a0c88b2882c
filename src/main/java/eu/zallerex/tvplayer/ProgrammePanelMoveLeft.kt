/*
 * Handles a left move in the programme panel as a plain function object. While the info overlay is
 * visible, it bumps the close-focus request counter and calls
 * iptvProgrammePanelFocusProgrammeInfoCloseIcon with the programme focus state. Otherwise it
 * delegates to onMoveLeft.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class ProgrammePanelMoveLeft(
    private val onMoveLeft: () -> Unit,
    private val programmeInfoOverlayVisible: MutableState<Boolean>,
    private val programmeInfoCloseFocusRequest: MutableIntState,
    private val scope: CoroutineScope,
    private val programmeInfoCloseFocusRequester: FocusRequester,
    private val focusedProgrammeIndex: MutableIntState,
    private val programmes: List<EpgProgramme>,
    private val programmeFocusRequesters: Map<String, FocusRequester>,
) : () -> Unit {
    override fun invoke() {
        // While the info overlay is shown, moving left goes to its close icon instead of leaving the panel.
        if (programmeInfoOverlayVisible.value) {
            // Incrementing gives this state a new value on every left press, even while the
            // overlay stays open.
            programmeInfoCloseFocusRequest.intValue += 1
            iptvProgrammePanelFocusProgrammeInfoCloseIcon(
                scope = scope,
                programmeInfoCloseFocusRequester = programmeInfoCloseFocusRequester,
                focusedProgrammeIndex = focusedProgrammeIndex,
                programmes = programmes,
                programmeFocusRequesters = programmeFocusRequesters,
            )
        } else {
            onMoveLeft()
        }
    }
}
