/*
 * Opens the Mediathek article screen: it looks up any stored recent entry for the article,
 * publishes the article arguments through the shared AppState, and then hands navigation to the
 * common transition routine.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

/**
 * The id serves as both the storage lookup key and the article argument, while section is only
 * passed on in the arguments.
 */
suspend fun appRootOpenMediathekArticle(
    mediathekRecentStorage: MediathekRecentStorage,
    id: Int,
    section: Int,
    mediathekResumeEntryDelegate: MutableState<MediathekRecentEntry?>,
    subscriptionExpired: Boolean,
    startupCheckResultDelegate: MutableState<StartupCheckResult?>,
    currentScreenDelegate: MutableState<Screen>,
    showSplashDelegate: MutableState<Boolean>,
    showNoNetworkDelegate: MutableState<Boolean>,
    appUpdateBlocksAppDelegate: MutableState<Boolean>,
    splashTransitionRequestedDelegate: MutableState<Boolean>,
    pageTransitionRequestedDelegate: MutableState<Boolean>,
    showTransitionOverlayDelegate: MutableState<Boolean>,
    pendingScreenDelegate: MutableState<Screen?>,
    pendingForcedReloadDelegate: MutableState<Boolean>,
    pageNetworkCheckCompletedDelegate: MutableState<Boolean>
) {
    // The lookup result is stored even when it is null, so a resume entry left from a previously
    // opened article is cleared.
    mediathekResumeEntryDelegate.value = mediathekRecentStorage.findEntry(id)
    AppState.mediathekArticleArgs.value = MediathekArticleArgs(id, section)
    // Both writes above come before navigation, so the article screen can read its arguments and
    // resume entry when the transition shows it.
    appRootNavigateWithTransition(subscriptionExpired, startupCheckResultDelegate, currentScreenDelegate, showSplashDelegate, showNoNetworkDelegate, appUpdateBlocksAppDelegate, splashTransitionRequestedDelegate, pageTransitionRequestedDelegate, showTransitionOverlayDelegate, pendingScreenDelegate, pendingForcedReloadDelegate, pageNetworkCheckCompletedDelegate, Screen.MEDIATHEK_ARTICLE)
}
