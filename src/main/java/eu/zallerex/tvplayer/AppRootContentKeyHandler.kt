/*
 * Handles key events for the main content area, either consuming a key to pull focus back into the
 * current screen or opening the drawer on Menu. Each screen has its own counter, and raising it is
 * the signal to that screen to restore its focus. Clearing the remote-focus screen marker and
 * launching the delayed focus return both rely on the same shared state.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class is the key callback, and its result tells whether the event was consumed.
 */
class AppRootContentKeyHandler(
    private val scope: CoroutineScope,
    private val openDrawer: () -> Unit,
    private val contentIsFocusedDelegate: MutableState<Boolean>,
    private val contentHasFocusDelegate: MutableState<Boolean>,
    private val remoteFocusInitializedScreenDelegate: MutableState<Screen?>,
    private val currentScreenDelegate: MutableState<Screen>,
    private val homeFocusReturnRequestDelegate: MutableIntState,
    private val iptvFocusReturnRequestDelegate: MutableIntState,
    private val mediathekFocusReturnRequestDelegate: MutableIntState,
    private val mediathekArticleFocusReturnRequestDelegate: MutableIntState,
    private val settingsFocusReturnRequestDelegate: MutableIntState,
    private val iptvListSettingsFocusReturnRequestDelegate: MutableIntState,
    private val userSettingsFocusReturnRequestDelegate: MutableIntState,
    private val appsFocusReturnRequestDelegate: MutableIntState,
    private val fileManagerFocusReturnRequestDelegate: MutableIntState,
    private val contentRootFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events always skip both branches and fall through to a false result.
        val isKeyDown = event.type == KeyEventType.KeyDown
        // Focus already sits inside the content of the current screen and was initialized for it
        val drawerContentFocused = !contentIsFocusedDelegate.value &&
            contentHasFocusDelegate.value &&
            remoteFocusInitializedScreenDelegate.value == currentScreenDelegate.value
        // On key-down, the focus-recovery path runs unless all three delegate conditions hold. For
        // example, with currentScreen HOME and contentIsFocused true, it bumps the HOME counter
        // from 3 to 4 and consumes the key, even when that key is Menu.
        if (isKeyDown && !drawerContentFocused) {
            val targetScreen = currentScreenDelegate.value
            // The target screen is captured before the marker is cleared, so the delayed return
            // still knows which screen the key belonged to.
            remoteFocusInitializedScreenDelegate.value = null
            // Screens without a case still clear the marker, launch the delayed return and consume
            // the key, but no counter changes.
            when (currentScreenDelegate.value) {
                Screen.HOME -> homeFocusReturnRequestDelegate.intValue = homeFocusReturnRequestDelegate.intValue + 1
                Screen.IPTV -> iptvFocusReturnRequestDelegate.intValue = iptvFocusReturnRequestDelegate.intValue + 1
                Screen.MEDIATHEK -> mediathekFocusReturnRequestDelegate.intValue = mediathekFocusReturnRequestDelegate.intValue + 1
                Screen.MEDIATHEK_ARTICLE -> mediathekArticleFocusReturnRequestDelegate.intValue = mediathekArticleFocusReturnRequestDelegate.intValue + 1
                Screen.SETTINGS -> settingsFocusReturnRequestDelegate.intValue = settingsFocusReturnRequestDelegate.intValue + 1
                Screen.IPTV_ADD_PLAYLIST -> iptvListSettingsFocusReturnRequestDelegate.intValue = iptvListSettingsFocusReturnRequestDelegate.intValue + 1
                Screen.USER_SETTINGS -> userSettingsFocusReturnRequestDelegate.intValue = userSettingsFocusReturnRequestDelegate.intValue + 1
                Screen.APPS -> appsFocusReturnRequestDelegate.intValue = appsFocusReturnRequestDelegate.intValue + 1
                Screen.FILE_MANAGER -> fileManagerFocusReturnRequestDelegate.intValue = fileManagerFocusReturnRequestDelegate.intValue + 1
                else -> Unit
            }
            // The focus return runs asynchronously in the given scope, so this handler returns
            // before focus has moved.
            scope.launch {
                returnFocusAfterDelay(targetScreen, currentScreenDelegate, remoteFocusInitializedScreenDelegate, homeFocusReturnRequestDelegate, iptvFocusReturnRequestDelegate, mediathekFocusReturnRequestDelegate, mediathekArticleFocusReturnRequestDelegate, settingsFocusReturnRequestDelegate, iptvListSettingsFocusReturnRequestDelegate, userSettingsFocusReturnRequestDelegate, appsFocusReturnRequestDelegate, fileManagerFocusReturnRequestDelegate, contentRootFocusRequester)
            }
            return true
        }
        // This point is reached only when focus recovery was skipped. The Menu key on any screen
        // except IPTV opens the drawer and consumes the event, and every other key is left
        // unconsumed.
        return isKeyDown && event.key == Key.Menu &&
            currentScreenDelegate.value != Screen.IPTV &&
            run { openDrawer(); true }
    }
}
