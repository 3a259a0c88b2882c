/*
 * Switches the app to a requested screen using shared UI state owned by the caller. It records the
 * previous screen when entering Apps and clears every saved Mediathek list and resume value when
 * entering the Mediathek. It then closes an open drawer, delegates the switch itself to
 * navigateWithTransition, and for the Mediathek finally requests its first page.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun navigateToScreen(
    screen: Screen,
    drawerState: DrawerState,
    currentScreen: MutableState<Screen>,
    screenBeforeApps: MutableState<Screen>,
    mediathekReturnListState: MutableState<MediathekListUiState?>,
    mediathekRestoreBeforeScreen: MutableState<Boolean>,
    mediathekReturnFocusItemId: MutableState<Int?>,
    mediathekListScrollPosition: MutableIntState,
    mediathekResumeEntry: MutableState<MediathekRecentEntry?>,
    mediathekContentRefreshInProgress: MutableState<Boolean>,
    subscriptionExpired: Boolean,
    startupCheckResult: MutableState<StartupCheckResult>,
    showSplash: MutableState<Boolean>,
    showNoNetwork: MutableState<Boolean>,
    appUpdateBlocksApp: MutableState<Boolean>,
    splashTransitionRequested: MutableState<Boolean>,
    pageTransitionRequested: MutableState<Boolean>,
    showTransitionOverlay: MutableState<Boolean>,
    pendingScreen: MutableState<Screen?>,
    pendingForcedReload: MutableState<Boolean>,
    pageNetworkCheckCompleted: MutableState<Boolean>,
    scope: CoroutineScope,
    startupRepository: StartupRepository
) {
    // Remember where the user came from so the Apps screen can return there
    if (screen == Screen.APPS && currentScreen.value != Screen.APPS) {
        // The guard stops a repeated Apps selection from overwriting the stored origin with APPS
        // itself.
        screenBeforeApps.value = currentScreen.value
    }
    val isMediathek = screen == Screen.MEDIATHEK
    if (isMediathek) {
        // Opening the Mediathek from the menu always starts from a fresh list
        mediathekReturnListState.value = null
        mediathekRestoreBeforeScreen.value = false
        mediathekReturnFocusItemId.value = null
        mediathekListScrollPosition.intValue = 0
        mediathekResumeEntry.value = null
        mediathekContentRefreshInProgress.value = false
        // The copy held in AppState is cleared as well, so no saved list survives in either place.
        AppState.clearMediathekListState()
    }
    // close() suspends for the drawer animation, so navigation continues only after the drawer is
    // shut; an already closed drawer is left alone.
    if (drawerState.currentValue != DrawerValue.Closed) {
        drawerState.close()
    }
    navigateWithTransition(subscriptionExpired, startupCheckResult, currentScreen, showSplash, showNoNetwork, appUpdateBlocksApp, splashTransitionRequested, pageTransitionRequested, showTransitionOverlay, pendingScreen, pendingForcedReload, pageNetworkCheckCompleted, screen, true)
    if (isMediathek) {
        // Page 1 is requested only after the transition call returns, which matches the scroll
        // position reset to 0 above.
        requestMediathekStartPage(scope, startupRepository, 1)
    }
}
