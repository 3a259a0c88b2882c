/*
 * Updates the shared Mediathek state before calling navigateWithTransition, so the resume entry
 * and article arguments are already in place when the screen switch is requested. Every navigation
 * flag is passed through unchanged.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

/**
 * Stores the Mediathek navigation context for the selected article, then navigates to the article
 * screen with a transition.
 */
internal suspend fun AppRootMediathekArticleOpener(
    storage: MediathekRecentStorage,
    id: Int,
    section: Int,
    mediathekResumeEntry: MutableState<MediathekRecentEntry?>,
    mediathekReturnListState: MutableState<MediathekListUiState?>,
    mediathekReturnFocusItemId: MutableState<Int?>,
    subscriptionExpired: Boolean,
    startupCheckResult: MutableState<StartupCheckResult>,
    currentScreen: MutableState<Screen>,
    showSplash: MutableState<Boolean>,
    showNoNetwork: MutableState<Boolean>,
    appUpdateBlocksApp: MutableState<Boolean>,
    splashTransitionRequested: MutableState<Boolean>,
    pageTransitionRequested: MutableState<Boolean>,
    showTransitionOverlay: MutableState<Boolean>,
    pendingScreen: MutableState<Screen?>,
    pendingForcedReload: MutableState<Boolean>,
    pageNetworkCheckCompleted: MutableState<Boolean>
) {
    // The resume entry is looked up by article id and replaces whatever an earlier opening left in
    // this state.
    mediathekResumeEntry.value = storage.findEntry(id)
    // Clearing both return fields drops the list state and focus id saved by an earlier opening.
    mediathekReturnListState.value = null
    mediathekReturnFocusItemId.value = null
    // The section travels with the id in one args object, which is stored in the global AppState
    // rather than passed to navigation.
    AppState.mediathekArticleArgs.value = MediathekArticleArgs(id, section)
    // The target is fixed to MEDIATHEK_ARTICLE, and the other arguments are forwarded in the order
    // the helper's parameters take them.
    navigateWithTransition(
        subscriptionExpired,
        startupCheckResult,
        currentScreen,
        showSplash,
        showNoNetwork,
        appUpdateBlocksApp,
        splashTransitionRequested,
        pageTransitionRequested,
        showTransitionOverlay,
        pendingScreen,
        pendingForcedReload,
        pageNetworkCheckCompleted,
        Screen.MEDIATHEK_ARTICLE
    )
}
