package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class CloseAllOverlaysAction(
    private val fullscreenRootFocusRequester: FocusRequester,
    private val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    private val activeOverlay: MutableState<IptvFullscreenOverlay?>,
    private val bottomOverlayNavigationActive: MutableState<Boolean>,
    private val focusedFullscreenActions: MutableState<Set<IptvFullscreenAction>>,
    private val focusedFullscreenAction: MutableState<IptvFullscreenAction?>,
) : Function0<Boolean> {
    /**
     * Closes every overlay through closeAllOverlays, passing the root focus requester and both
     * focused-action states. Always returns true, so the event counts as handled.
     */
    override fun invoke(): Boolean {
        closeAllOverlays(fullscreenRootFocusRequester, countriesOverlayReadyForDrawer, activeOverlay, bottomOverlayNavigationActive, focusedFullscreenActions, focusedFullscreenAction)
        return true
    }
}
