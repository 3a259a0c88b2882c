/*
 * Wraps closeAllOverlays as a no-argument callback that returns a Boolean, holding the root focus
 * requester and the overlay states it needs.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class CloseAllOverlaysAction(
    private val fullscreenRootFocusRequester: FocusRequester,
    private val countriesOverlayReadyForDrawer: MutableState<Boolean>,
    private val activeOverlay: MutableState<IptvFullscreenOverlay>,
    private val bottomOverlayNavigationActive: MutableState<Boolean>,
    private val focusedFullscreenActions: MutableState<Set<IptvFullscreenAction>>,
    private val focusedFullscreenAction: MutableState<IptvFullscreenAction>,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        closeAllOverlays(
            fullscreenRootFocusRequester,
            countriesOverlayReadyForDrawer,
            activeOverlay,
            bottomOverlayNavigationActive,
            focusedFullscreenActions,
            focusedFullscreenAction
        )
        // True is returned whatever closeAllOverlays did.
        return true
    }
}
