/*
 * Runs a suspending two-step focus retry for one screen. It waits, checks that the screen is still
 * shown and not yet remote-focus-initialized, and bumps that screen's focus-return counter. It
 * then waits again, rechecks, pulls focus to the content root and bumps the counter again. Both
 * checks read the live state, so navigating away or initializing remote focus during a wait stops
 * the later steps.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Asks the requested screen to restore its focus while remote focus has not
// been set up for it yet; retried once more after a further delay.
internal suspend fun returnFocusAfterDelay(
    requestedScreen: Screen,
    currentScreen: MutableState<Screen>,
    remoteFocusInitializedScreen: MutableState<Screen?>,
    homeFocusReturnRequest: MutableIntState,
    iptvFocusReturnRequest: MutableIntState,
    mediathekFocusReturnRequest: MutableIntState,
    mediathekArticleFocusReturnRequest: MutableIntState,
    settingsFocusReturnRequest: MutableIntState,
    iptvListSettingsFocusReturnRequest: MutableIntState,
    userSettingsFocusReturnRequest: MutableIntState,
    appsFocusReturnRequest: MutableIntState,
    fileManagerFocusReturnRequest: MutableIntState,
    contentRootFocusRequester: FocusRequester,
) {
    // If the calling coroutine is cancelled during this delay or the later one, nothing after it
    // runs.
    delay(120)
    if (
        currentScreen.value == requestedScreen &&
        remoteFocusInitializedScreen.value != requestedScreen
    ) {
        // Each increment gives the counter a new value even when the same screen asked before;
        // screens not listed here fall to else and get no bump.
        when (requestedScreen) {
            Screen.HOME -> homeFocusReturnRequest.intValue++
            Screen.IPTV -> iptvFocusReturnRequest.intValue++
            Screen.MEDIATHEK -> mediathekFocusReturnRequest.intValue++
            Screen.MEDIATHEK_ARTICLE -> mediathekArticleFocusReturnRequest.intValue++
            Screen.SETTINGS -> settingsFocusReturnRequest.intValue++
            Screen.IPTV_ADD_PLAYLIST -> iptvListSettingsFocusReturnRequest.intValue++
            Screen.USER_SETTINGS -> userSettingsFocusReturnRequest.intValue++
            Screen.APPS -> appsFocusReturnRequest.intValue++
            Screen.FILE_MANAGER -> fileManagerFocusReturnRequest.intValue++
            else -> Unit
        }
    }

    // The second check comes 220 ms after the first, so 340 ms after the call.
    delay(220)
    if (
        currentScreen.value == requestedScreen &&
        remoteFocusInitializedScreen.value != requestedScreen
    ) {
        // Any exception from requestFocus is caught and dropped, so the counter bump below still
        // runs.
        runCatching {
            contentRootFocusRequester.requestFocus()
        }
        // For unlisted screens this pass still moves focus to the content root, unlike the first
        // pass.
        when (requestedScreen) {
            Screen.HOME -> homeFocusReturnRequest.intValue++
            Screen.IPTV -> iptvFocusReturnRequest.intValue++
            Screen.MEDIATHEK -> mediathekFocusReturnRequest.intValue++
            Screen.MEDIATHEK_ARTICLE -> mediathekArticleFocusReturnRequest.intValue++
            Screen.SETTINGS -> settingsFocusReturnRequest.intValue++
            Screen.IPTV_ADD_PLAYLIST -> iptvListSettingsFocusReturnRequest.intValue++
            Screen.USER_SETTINGS -> userSettingsFocusReturnRequest.intValue++
            Screen.APPS -> appsFocusReturnRequest.intValue++
            Screen.FILE_MANAGER -> fileManagerFocusReturnRequest.intValue++
            else -> Unit
        }
    }
}
