/*
 * Turns remote key presses on the home screen into navigation: Left opens the drawer, and Down
 * passes the section flags and focus requesters to requestFirstFocusableHomeContent. It is a plain
 * (KeyEvent) -> Boolean, so it can be given wherever a key-event callback is expected, and its
 * result says whether the event was consumed.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class HomeScreenKeyHandler(
    private val onOpenDrawer: () -> Unit,
    private val showIptvSection: Boolean,
    private val iptvFocusRequester: FocusRequester,
    private val showMediathekSection: Boolean,
    private val mediathekFocusRequester: FocusRequester,
    private val showEmptySetupState: Boolean,
    private val settingsFocusRequester: FocusRequester,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(keyEvent: KeyEvent): Boolean {
                                // Only KeyDown acts, so one press opens the drawer or moves focus
                                // once, and the matching KeyUp is returned as unconsumed.
                                if (keyEvent.type != KeyEventType.KeyDown) return false

                                return when (keyEvent.key) {
                                    Key.DirectionLeft -> {
                                        onOpenDrawer()
                                        true
                                    }
                                    Key.DirectionDown -> {
                                        requestFirstFocusableHomeContent(
                                            showIptvSection = showIptvSection,
                                            iptvFocusRequester = iptvFocusRequester,
                                            showMediathekSection = showMediathekSection,
                                            mediathekFocusRequester = mediathekFocusRequester,
                                            showEmptySetupState = showEmptySetupState,
                                            settingsFocusRequester = settingsFocusRequester
                                        )
                                        // Down counts as consumed even when all three section
                                        // flags are false, so the event stops here either way.
                                        true
                                    }
                                    else -> false
                                }
                            }
}
