/*
 * Closes the navigation drawer, then asks the screen being shown to take focus back by
 * incrementing that screen's own request counter. A change in a counter's value is the signal, so
 * the number itself carries no other meaning. closeDrawerAndRestoreFocus closes the drawer, waits,
 * sends one request, waits again, and sends a second request only if the content focus flags show
 * that focus did not land inside the content.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Must be called from a coroutine. It suspends while the drawer closes and then through two fixed
 * pauses, 380 ms in all.
 */
internal suspend fun closeDrawerAndRestoreFocus(
    drawerState: DrawerState,
    remoteFocusInitializedScreen: MutableState<Screen?>,
    currentScreen: MutableState<Screen>,
    homeFocusReturnRequest: MutableIntState,
    iptvFocusReturnRequest: MutableIntState,
    mediathekFocusReturnRequest: MutableIntState,
    settingsFocusReturnRequest: MutableIntState,
    iptvListSettingsFocusReturnRequest: MutableIntState,
    userSettingsFocusReturnRequest: MutableIntState,
    appsFocusReturnRequest: MutableIntState,
    fileManagerFocusReturnRequest: MutableIntState,
    contentIsFocused: MutableState<Boolean>,
    contentHasFocus: MutableState<Boolean>
) {
    // Cleared first, so no screen is recorded as having its remote focus initialized while the
    // drawer closes.
    remoteFocusInitializedScreen.value = null
    drawerState.close()
    // Short pause after the drawer has closed, before the first restore request is sent.
    delay(120L)
    requestCurrentScreenFocusRestore(
        currentScreen = currentScreen,
        homeFocusReturnRequest = homeFocusReturnRequest,
        iptvFocusReturnRequest = iptvFocusReturnRequest,
        mediathekFocusReturnRequest = mediathekFocusReturnRequest,
        settingsFocusReturnRequest = settingsFocusReturnRequest,
        iptvListSettingsFocusReturnRequest = iptvListSettingsFocusReturnRequest,
        userSettingsFocusReturnRequest = userSettingsFocusReturnRequest,
        appsFocusReturnRequest = appsFocusReturnRequest,
        fileManagerFocusReturnRequest = fileManagerFocusReturnRequest
    )
    // Gives the first request 260 ms to take effect before the content focus flags are read.
    delay(260L)
    // Retry when focus stayed on the content container itself or left the content entirely.
    if (contentIsFocused.value || !contentHasFocus.value) {
        // This is the second and last attempt. No further retry follows if focus is still wrong
        // afterwards.
        requestCurrentScreenFocusRestore(
            currentScreen = currentScreen,
            homeFocusReturnRequest = homeFocusReturnRequest,
            iptvFocusReturnRequest = iptvFocusReturnRequest,
            mediathekFocusReturnRequest = mediathekFocusReturnRequest,
            settingsFocusReturnRequest = settingsFocusReturnRequest,
            iptvListSettingsFocusReturnRequest = iptvListSettingsFocusReturnRequest,
            userSettingsFocusReturnRequest = userSettingsFocusReturnRequest,
            appsFocusReturnRequest = appsFocusReturnRequest,
            fileManagerFocusReturnRequest = fileManagerFocusReturnRequest
        )
    }
}

/**
 * Increments only the counter that matches currentScreen.value. For example, on Screen.IPTV with
 * iptvFocusReturnRequest at 3, that counter becomes 4 and every other counter stays the same.
 */
internal fun requestCurrentScreenFocusRestore(
    currentScreen: MutableState<Screen>,
    homeFocusReturnRequest: MutableIntState,
    iptvFocusReturnRequest: MutableIntState,
    mediathekFocusReturnRequest: MutableIntState,
    settingsFocusReturnRequest: MutableIntState,
    iptvListSettingsFocusReturnRequest: MutableIntState,
    userSettingsFocusReturnRequest: MutableIntState,
    appsFocusReturnRequest: MutableIntState,
    fileManagerFocusReturnRequest: MutableIntState
) {
    // Screens that fall to the else branch get no request, and the call then changes nothing.
    when (currentScreen.value) {
        // A counter at Int.MAX_VALUE wraps to Int.MIN_VALUE, which still counts as a change of
        // value.
        Screen.HOME -> homeFocusReturnRequest.intValue++
        Screen.IPTV -> iptvFocusReturnRequest.intValue++
        Screen.MEDIATHEK -> mediathekFocusReturnRequest.intValue++
        Screen.SETTINGS -> settingsFocusReturnRequest.intValue++
        Screen.IPTV_ADD_PLAYLIST -> iptvListSettingsFocusReturnRequest.intValue++
        Screen.USER_SETTINGS -> userSettingsFocusReturnRequest.intValue++
        Screen.APPS -> appsFocusReturnRequest.intValue++
        Screen.FILE_MANAGER -> fileManagerFocusReturnRequest.intValue++
        else -> Unit
    }
}
