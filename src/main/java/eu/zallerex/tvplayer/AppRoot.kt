/*
 * Hosts the app's top-level Compose shell and the helpers it hands work to. AppRoot keeps all
 * cross-screen state as remembered values and counters. It runs the startup, guide, Home and
 * Mediathek loads as launched effects keyed on those values, and shows one of splash, no-network,
 * permission, launcher or the drawer with the current screen. Navigation has two phases:
 * navigateWithTransition only records a pending screen and raises a request flag, then one
 * collector in AppRoot covers the page, runs runPageChecks and a network check, switches
 * currentScreen and reveals it. Focus comes back by bumping per-screen request counters that are
 * passed to the screens.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * The app shell: splash and startup check, startup steps, no-network screen, drawer, the screen
 * chooser over [AppState.currentScreen] and the page transitions between screens.
 */
@Composable
internal fun AppRoot(showCrashFallback: Boolean, crashNotice: AppCrashRecovery.CrashReport?) {
    // The composition locals are read once here and captured by the effects and callbacks below.
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val focusManager = LocalFocusManager.current
    // This can be null when no dispatcher owner is provided. The content key handler then never
    // forwards Back.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val scope = rememberCoroutineScope()
    // remember keeps one instance of each repository per AppRoot composition, so all effects and
    // callbacks share it instead of building a new one on each recomposition.
    val startupRepository = remember { StartupRepository(context) }
    val epgRepository = remember { EpgRepository(context) }
    val mediathekRecentStorage = remember { MediathekRecentStorage(context) }
    // MainActivity and goHome write this state, so it is the one navigation state of the app.
    val currentScreen = AppState.currentScreen
    // This is shared state from AppState. Reading .value inside effects and branches below makes
    // them react when a startup check stores a new result.
    val startupCheckResult = AppState.startupCheckResult
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Incremented each time the drawer is opened, so AppDrawer gets a new focusRequest value even
    // when it was opened before with the same state.
    val drawerFocusRequest = remember { mutableIntStateOf(0) }
    // This is the screen Apps goes back to. It starts at Home and is handed to navigateToScreen.
    val screenBeforeApps = remember { mutableStateOf(Screen.HOME) }
    // The device settings entry last opened, so that its row gets focus again.
    val deviceSettingsReturnKey = remember { mutableStateOf<String?>(null) }

    // Startup. goHome() marks the splash as shown, so the crash restart skips it.
    val showSplash = remember { mutableStateOf(!AppState.splashWasShown) }
    // These are fed by the startup check's callbacks and shown by the splash screen.
    val startupStep = remember { mutableStateOf(StartupCheckStep.IDLE) }
    val startupProgress = remember { mutableFloatStateOf(0f) }
    // Changing this counter restarts the startup LaunchedEffect. It is bumped on a no-network
    // retry before startup finished, after a subscription check that comes back paid, and after a
    // login.
    val startupRequest = remember { mutableIntStateOf(0) }
    // Set only after a startup check succeeds. The guide, Home and Mediathek effects wait for it,
    // and it decides which path the no-network retry takes.
    val startupCompleted = remember { mutableStateOf(false) }
    // Set by the splash's onFinished. While it is true, navigateWithTransition does nothing and
    // the opening overlay is drawn.
    val splashTransitionRequested = remember { mutableStateOf(false) }
    // Runs from 0 to 1 over the splash opening and feeds SplashOpeningOverlay.
    val splashOpeningProgress = remember { Animatable(0f) }
    // These gate the shell in order: the permission screen first, then the launcher screen, and
    // the drawer only when both are done.
    val permissionsDone = remember { mutableStateOf(false) }
    val launcherDone = remember { mutableStateOf(false) }
    // Holds the error a permission or launcher step reported. It is shown at the bottom of the
    // shell for as long as ErrorManager gives a message for it.
    val startupError = remember { mutableStateOf<ErrorCode?>(null) }
    // The crash dialog starts visible only when the fallback flag is set and a report exists.
    // Dismissing it hides it for the rest of this composition.
    val crashNoticeVisible = remember { mutableStateOf(showCrashFallback && crashNotice != null) }
    // Written by AppUpdateHost's callback. While it is true, navigateWithTransition ignores every
    // request.
    val appUpdateBlocksApp = remember { mutableStateOf(false) }
    // Each increment is a fresh check request for AppUpdateHost, which gets both counters.
    // Settings bumps the second one.
    val appUpdateCheckRequest = remember { mutableIntStateOf(0) }
    val appUpdateSettingsCheckRequest = remember { mutableIntStateOf(0) }

    // Page transitions and the network gate.
    val showNoNetwork = remember { mutableStateOf(false) }
    // Guards the no-network retry so that a second press while a check runs does nothing.
    // requestCheckedContentChange also ignores requests while it is set.
    val networkRetryInProgress = remember { mutableStateOf(false) }
    // An action requestCheckedContentChange held back because the network was down. It is handed
    // to the retry check.
    val pendingContentChangeAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Non-null from navigateWithTransition until the transition finishes or the no-network
    // screen's Home button clears it. While set, no new page change is accepted.
    val pendingScreen = remember { mutableStateOf<Screen?>(null) }
    // Records the forced flag of the pending change and is reset when the switch completes.
    val pendingForcedReload = remember { mutableStateOf(false) }
    // When true, the transition skips its own network check. navigateWithTransition resets it to
    // false, and it is handed to the retry check.
    val pageNetworkCheckCompleted = remember { mutableStateOf(false) }
    // Only a change from false to true matters: the transition collector filters for true and
    // clears it at once.
    val pageTransitionRequested = remember { mutableStateOf(false) }
    val showTransitionOverlay = remember { mutableStateOf(false) }
    // The same overlay first covers (COVER_FROM_BOTTOM) and then uncovers (REVEAL_FROM_BOTTOM).
    // This holds which of the two is running.
    val transitionMode = remember { mutableStateOf(OvalTransitionMode.COVER_FROM_BOTTOM) }
    // transitionProgress drives the oval overlay. transitionLoadingProgress drives only the
    // percent text shown while the page is covered.
    val transitionProgress = remember { Animatable(0f) }
    val transitionLoadingProgress = remember { Animatable(0f) }

    // Focus.
    val remoteFocusInitializedScreen = remember { mutableStateOf<Screen?>(null) }
    // contentIsFocused is true when the content root node itself holds focus. contentHasFocus is
    // also true when focus is on any descendant.
    val contentIsFocused = remember { mutableStateOf(false) }
    val contentHasFocus = remember { mutableStateOf(false) }
    val contentRootFocusRequester = remember { FocusRequester() }
    // One counter per screen. Each increment asks that screen to request its focus again. Only the
    // change of value matters, not the number.
    val homeFocusReturnRequest = remember { mutableIntStateOf(0) }
    val iptvFocusReturnRequest = remember { mutableIntStateOf(0) }
    val mediathekFocusReturnRequest = remember { mutableIntStateOf(0) }
    val mediathekArticleFocusReturnRequest = remember { mutableIntStateOf(0) }
    val settingsFocusReturnRequest = remember { mutableIntStateOf(0) }
    val iptvListSettingsFocusReturnRequest = remember { mutableIntStateOf(0) }
    val userSettingsFocusReturnRequest = remember { mutableIntStateOf(0) }
    val appsFocusReturnRequest = remember { mutableIntStateOf(0) }
    val fileManagerFocusReturnRequest = remember { mutableIntStateOf(0) }

    // Mediathek navigation.
    val mediathekReturnListState = remember { mutableStateOf<MediathekListUiState?>(null) }
    val mediathekRestoreBeforeScreen = remember { mutableStateOf(false) }
    val mediathekReturnFocusItemId = remember { mutableStateOf<Int?>(null) }
    val mediathekListScrollPosition = remember { mutableIntStateOf(0) }
    // The recent entry handed to the article screen as resumeEntry.
    val mediathekResumeEntry = remember { mutableStateOf<MediathekRecentEntry?>(null) }
    val mediathekContentRefreshInProgress = remember { mutableStateOf(false) }

    // Home.
    val homeRecentIptvItems = remember { mutableStateOf<List<HomeRecentIptvItem>>(emptyList()) }
    val homeRecentIptvLoading = remember { mutableStateOf(false) }
    // A channel chosen on Home for IPTV to open. The three values are set together before
    // navigating and cleared together by onRequestedChannelHandled.
    val homeRequestedIptvCountryKey = remember { mutableStateOf<String?>(null) }
    val homeRequestedIptvChannelId = remember { mutableStateOf<String?>(null) }
    val homeRequestedIptvChannelListMode = remember { mutableStateOf<String?>(null) }
    // Bumping homeReloadRequest reruns the Home and Mediathek preview effects. iptvReloadRequest
    // is passed to IptvScreen as its reload key.
    val homeReloadRequest = remember { mutableIntStateOf(0) }
    val iptvReloadRequest = remember { mutableIntStateOf(0) }
    // Set by the Home effect. It decides LOCAL_IPTV below and is passed to the drawer as
    // iptvOffline.
    val hasActiveIptvContent = remember { mutableStateOf(false) }
    val hasActiveEpgSource = remember { mutableStateOf(false) }
    val hasActiveMediathekContent = remember { mutableStateOf(false) }
    val homeSubscriptionCheckStatus = remember { mutableStateOf(HomeSubscriptionCheckStatus.IDLE) }
    val mediathekTopViewsLoading = remember { mutableStateOf(false) }
    val mediathekTopViewItems = remember { mutableStateOf<List<MediathekItem>>(emptyList()) }

    // Read on each recomposition, so subscriptionExpired always follows the latest user state.
    val userState = AppState.userState.value
    val subscriptionExpired = userState.isSubscriptionExpired()
    // The branches are tried in order. Before the startup check the state is UNRESOLVED. A
    // checked, connected user with a live subscription gives SERVER_CONNECTED even when local
    // playlists exist. An expired subscription with local channels gives LOCAL_IPTV, and without
    // them EMPTY.
    val homePresentation = when {
        !startupCheckResult.value.isChecked -> HomeStartupPresentationState.UNRESOLVED
        startupCheckResult.value.isUserConnected && !subscriptionExpired -> HomeStartupPresentationState.SERVER_CONNECTED
        hasActiveIptvContent.value -> HomeStartupPresentationState.LOCAL_IPTV
        else -> HomeStartupPresentationState.EMPTY
    }

    // Focus is returned in a launched coroutine, so callers outside a coroutine, such as the
    // lifecycle observer, can use it.
    val returnFocus: (Screen) -> Unit = { screen ->
        scope.launch {
            returnFocusAfterDelay(
                screen, currentScreen, remoteFocusInitializedScreen, homeFocusReturnRequest,
                iptvFocusReturnRequest, mediathekFocusReturnRequest, mediathekArticleFocusReturnRequest,
                settingsFocusReturnRequest, iptvListSettingsFocusReturnRequest, userSettingsFocusReturnRequest,
                appsFocusReturnRequest, fileManagerFocusReturnRequest, contentRootFocusRequester
            )
        }
    }
    // The focus request is bumped before the drawer opens, so the drawer already has the new
    // request when it appears.
    val openDrawerAction: () -> Unit = {
        scope.launch {
            drawerFocusRequest.intValue++
            openDrawer(drawerState)
        }
    }
    // Closing the drawer gets the same counters as a focus reset, apart from the article counter,
    // and also the two content focus flags.
    val closeDrawerAction: () -> Unit = {
        scope.launch {
            closeDrawerAndRestoreFocus(
                drawerState, remoteFocusInitializedScreen, currentScreen, homeFocusReturnRequest,
                iptvFocusReturnRequest, mediathekFocusReturnRequest, settingsFocusReturnRequest,
                iptvListSettingsFocusReturnRequest, userSettingsFocusReturnRequest, appsFocusReturnRequest,
                fileManagerFocusReturnRequest, contentIsFocused, contentHasFocus
            )
        }
    }
    // Every menu and back navigation goes through this lambda. It is created on each
    // recomposition, so it captures the current subscriptionExpired.
    val navigateAction: (Screen) -> Unit = { screen ->
        scope.launch {
            navigateToScreen(
                screen, drawerState, currentScreen, screenBeforeApps, mediathekReturnListState,
                mediathekRestoreBeforeScreen, mediathekReturnFocusItemId, mediathekListScrollPosition,
                mediathekResumeEntry, mediathekContentRefreshInProgress, subscriptionExpired, startupCheckResult,
                showSplash, showNoNetwork, appUpdateBlocksApp, splashTransitionRequested, pageTransitionRequested,
                showTransitionOverlay, pendingScreen, pendingForcedReload, pageNetworkCheckCompleted, scope,
                startupRepository
            )
        }
    }
    // Settings' reset: the device logged out on the server, then everything local cleared.
    val appResetAction = remember {
        // Created once by remember, so it captures the state holders themselves. Later reads of
        // their values are current, but any plain value captured here stays the first one.
        AppResetAction(
            scope, context, AppState.userState, hasActiveEpgSource, hasActiveIptvContent, hasActiveMediathekContent,
            homeRecentIptvItems, homeRecentIptvLoading, mediathekTopViewItems, homeRequestedIptvCountryKey,
            homeRequestedIptvChannelId, homeRequestedIptvChannelListMode, iptvReloadRequest, homeReloadRequest
        )
    }
    val checkedContentChange = remember {
        // This is passed to the article screen as onRequestContentChange. It wraps
        // requestCheckedContentChange around the same state.
        CheckedContentChangeHandler(
            scope, networkRetryInProgress, showSplash, showNoNetwork, startupRepository, pendingContentChangeAction
        )
    }
    // Every Mediathek article opens through AppRootMediathekArticleOpener.
    val openMediathekArticle: suspend (Int, Int) -> Unit = { id, section ->
        AppRootMediathekArticleOpener(
            mediathekRecentStorage, id, section, mediathekResumeEntry, mediathekReturnListState, mediathekReturnFocusItemId,
            subscriptionExpired, startupCheckResult, currentScreen, showSplash, showNoNetwork, appUpdateBlocksApp,
            splashTransitionRequested, pageTransitionRequested, showTransitionOverlay, pendingScreen, pendingForcedReload,
            pageNetworkCheckCompleted
        )
    }

    // The startup check runs at start and again on each retry after a missing network.
    LaunchedEffect(startupRequest.intValue) {
        // Only the network-unavailable exception is handled. Cancellation is rethrown so that a
        // new startupRequest value can stop a running check. Any other exception propagates.
        try {
            // The progress is a fraction of steps done. With 3 of 4 it is 0.75. A total of 0 gives
            // 0 instead of the NaN a 0/0 float division would give.
            val result = startupRepository.checkStartupData(
                onStepChanged = { startupStep.value = it },
                onProgressChanged = { completed, total ->
                    startupProgress.floatValue = if (total > 0) completed.toFloat() / total else 0f
                }
            )
            // The result is stored before startupCompleted is set, so effects waiting on
            // startupCompleted already see the new result.
            AppState.setStartupCheckResult(result)
            startupCompleted.value = true
        } catch (cancellation: CancellationException) {
            // Rethrowing keeps the coroutine's cancellation intact instead of treating it as a
            // failed check.
            throw cancellation
        } catch (_: StartupNetworkUnavailableException) {
            // The splash is dropped for the no-network screen. startupCompleted stays false, so
            // the retry there runs the whole check again.
            showSplash.value = false
            showNoNetwork.value = true
        }
    }

    // The guide once the startup check is done: the own playlists' url-tvg guides and the account's
    // XMLTV guide, each when it is due; again when a login's startup check brings the account's guide.
    LaunchedEffect(startupCompleted.value, startupCheckResult.value.hasIptvEpgUrl) {
        // The effect also runs while startup is not finished, because it is keyed on the flag
        // itself. This return makes that run a no-op.
        if (!startupCompleted.value) return@LaunchedEffect
        // The local guide update is enqueued on every completed startup, while the account guide
        // only runs when the startup result has an EPG url.
        LocalIptvEpgBackgroundManager.enqueueUpdateIfNeeded(context)
        if (startupCheckResult.value.hasIptvEpgUrl) epgRepository.updateIfNeeded()
    }

    // Home's recently watched channels and whether the user's own playlists give channels.
    LaunchedEffect(currentScreen.value, startupCompleted.value, homeReloadRequest.intValue, AppState.homeRefreshRequest.value) {
        // Only Home after a completed startup loads this. Switching to another screen cancels a
        // running load through the currentScreen key.
        if (currentScreen.value != Screen.HOME || !startupCompleted.value) return@LaunchedEffect
        // The loading flag is reset in finally, so it drops back even when a load throws or the
        // effect is cancelled by a key change.
        homeRecentIptvLoading.value = true
        try {
            // && means the channel list is only read and parsed when a source is configured. Both
            // checks must pass for Home to count local IPTV content.
            hasActiveIptvContent.value = AppRootConfiguredIptvSourceAvailable(context) &&
                AppRootParsedIptvContentAvailable(AppRootChannelListJsonLoader(context).orEmpty())
            homeRecentIptvItems.value = loadHomeRecentIptvItems(context).items
        } finally {
            homeRecentIptvLoading.value = false
        }
    }

    // A theme change asks the current screen for its focus again, unless the drawer holds it.
    LaunchedEffect(AppState.globalFocusRestoreRequest.value) {
        // The counter starts at 0, so the first run at composition does nothing. Only later
        // increments reset focus.
        if (AppState.globalFocusRestoreRequest.value <= 0) return@LaunchedEffect
        // The reset object is built with the current drawer state and called at once. With the
        // drawer open, nothing is reset.
        AppRootContentFocusReset(
            drawerState.isClosed, currentScreen, remoteFocusInitializedScreen, homeFocusReturnRequest,
            iptvFocusReturnRequest, mediathekFocusReturnRequest, mediathekArticleFocusReturnRequest,
            settingsFocusReturnRequest, iptvListSettingsFocusReturnRequest, userSettingsFocusReturnRequest,
            appsFocusReturnRequest, fileManagerFocusReturnRequest
        )()
    }

    // Home's Mediathek preview and filter options, once the startup check has enabled the Mediathek.
    LaunchedEffect(startupCompleted.value, startupCheckResult.value.mediathekEnabled, homeReloadRequest.intValue) {
        // The expired check is a plain value rather than a key. An expiry alone does not rerun
        // this effect, but a later key change checks it again.
        if (startupCompleted.value && startupCheckResult.value.mediathekEnabled && !subscriptionExpired) {
            // This is handed the composition scope, so any loads it starts outlive this effect's
            // own run.
            appRootMediathekStartup(scope, startupRepository, mediathekTopViewsLoading, mediathekTopViewItems)
        }
    }

    // After the splash, the opening overlay uncovers the app.
    LaunchedEffect(splashTransitionRequested.value) {
        // Clearing the flag at the end reruns the effect with false, and this return ends that
        // run.
        if (!splashTransitionRequested.value) return@LaunchedEffect
        // The splash is marked as shown before it is hidden, so a later restart or retry does not
        // show it again.
        AppState.splashWasShown = true
        showSplash.value = false
        // Restarting from 0 makes each opening animate fully even if an earlier one stopped part
        // way.
        splashOpeningProgress.snapTo(0f)
        splashOpeningProgress.animateTo(1f, tween(durationMillis = 900))
        // Clearing the flag removes the opening overlay, which is only drawn while the flag is
        // set, and lets navigation through again.
        splashTransitionRequested.value = false
        // Focus is requested only after the overlay is gone, for the screen that is current at
        // that moment.
        returnFocus(currentScreen.value)
    }

    // Page changes: cover, page checks, network check, switch, reveal.
    // Collected rather than keyed, so clearing the request does not cancel the running transition.
    LaunchedEffect(Unit) {
        snapshotFlow { pageTransitionRequested.value }.filter { it }.collect {
            // Cleared first, so that a later request is a new change from false to true for the
            // flow.
            pageTransitionRequested.value = false
            // Without a pending screen, the request is dropped with no overlay shown.
            val requestedScreen = pendingScreen.value ?: return@collect
            showTransitionOverlay.value = true
            transitionMode.value = OvalTransitionMode.COVER_FROM_BOTTOM
            // The oval covers the page in 320 ms before any check runs, so the old screen is
            // hidden while the network work happens.
            transitionProgress.snapTo(0f)
            transitionProgress.animateTo(1f, tween(durationMillis = 320))
            // The job is a child of this effect's coroutine and animates the percent text while
            // the checks run. Both the failure and the success path cancel it.
            val loadingJob = launch {
                transitionLoadingProgress.snapTo(0f)
                transitionLoadingProgressJob(transitionLoadingProgress)
            }
            // The target can differ from the request. A page check that finds the user gone turns
            // any request into Home.
            val target = runPageChecks(startupRepository, requestedScreen)
            // The check is skipped when a retry already did it, or when the target has no page
            // checks. The pageChecks looked at are those of the resulting target.
            if (!pageNetworkCheckCompleted.value && target.pageChecks.isNotEmpty()) {
                if (startupRepository.checkNetworkAndServerForPage() ==
                    StartupRepository.NetworkAndServerCheckResult.UNAVAILABLE
                ) {
                    // The retry on the no-network screen resumes this transition.
                    loadingJob.cancel()
                    // pendingScreen is left set on purpose, so the retry on the no-network screen
                    // can resume this change. Until then, navigateWithTransition refuses new
                    // requests.
                    showTransitionOverlay.value = false
                    showNoNetwork.value = true
                    return@collect
                }
            }
            // The new screen has to settle its own focus, so the content key handler treats it as
            // not yet initialized.
            remoteFocusInitializedScreen.value = null
            // Back from an article: the list it was opened from replaces the page check's start page.
            if (target == Screen.MEDIATHEK && mediathekRestoreBeforeScreen.value) {
                // The saved list replaces what the Mediathek page checks loaded, but only on a
                // return from an article with a saved state.
                mediathekReturnListState.value?.let { AppState.restoreMediathekListState(it) }
            }
            // The restore flag is cleared whatever the target was, so a later menu visit to the
            // Mediathek starts afresh.
            mediathekRestoreBeforeScreen.value = false
            // The screen is switched while the page is fully covered. The pending values are then
            // reset so the next change is accepted.
            currentScreen.value = target
            pendingScreen.value = null
            pendingForcedReload.value = false
            pageNetworkCheckCompleted.value = false
            // The loading text goes away as soon as the new screen is in place, before the reveal
            // starts.
            loadingJob.cancel()
            // The reveal reuses the same progress value from 0 to 1 in the other mode, also over
            // 320 ms.
            transitionMode.value = OvalTransitionMode.REVEAL_FROM_BOTTOM
            transitionProgress.snapTo(0f)
            transitionProgress.animateTo(1f, tween(durationMillis = 320))
            showTransitionOverlay.value = false
            // Focus is requested once the overlay is gone, for the resulting target.
            returnFocus(target)
        }
    }

    // Focus held inside the current screen's content settles remote focus for that screen, so the
    // content key handler lets keys through.
    LaunchedEffect(
        currentScreen.value, contentHasFocus.value, contentIsFocused.value, remoteFocusInitializedScreen.value
    ) {
        // Focus on a descendant but not on the root itself means the screen placed focus inside
        // its content. Focus on the bare root does not count.
        if (contentHasFocus.value && !contentIsFocused.value) {
            remoteFocusInitializedScreen.value = currentScreen.value
        }
    }

    // goHome() bumps the refresh counter, also when Home is already shown.
    LaunchedEffect(AppState.homeRefreshRequest.value) {
        // A value of 0 is the initial state and does nothing. From 1 on, an open drawer is closed
        // before Home gets focus.
        if (AppState.homeRefreshRequest.value > 0 && drawerState.currentValue != DrawerValue.Closed) {
            closeDrawer(drawerState)
        }
        if (AppState.homeRefreshRequest.value > 0) returnFocus(Screen.HOME)
    }

    DisposableEffect(view) {
        // The listener on the Android view sees keys that reach the view itself, which is where
        // the Home key has to be caught when no Compose node holds focus.
        view.setOnKeyListener { _, _, event -> HomeKeyEventHandler(KeyEvent(event)) }
        // The returned disposable runs when the view changes or AppRoot leaves composition.
        RootKeyListenerDisposable(view)
    }
    DisposableEffect(lifecycleOwner) {
        // Coming back to the app asks the current screen for its focus again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) returnFocus(currentScreen.value)
        }
        // The observer asks the current screen for focus on each resume, including the first one
        // after this is attached.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The result is disposed on a lifecycleOwner change or when AppRoot leaves composition.
        AppRootLifecycleDisposeResult(lifecycleOwner, observer)
    }

    val contentKeyHandler = remember {
        // Remembered once. It captures the state holders and the action lambda, so it reads the
        // current focus and screen values on each key.
        AppRootContentKeyHandler(
            scope, openDrawerAction, contentIsFocused, contentHasFocus, remoteFocusInitializedScreen,
            currentScreen, homeFocusReturnRequest, iptvFocusReturnRequest, mediathekFocusReturnRequest,
            mediathekArticleFocusReturnRequest, settingsFocusReturnRequest, iptvListSettingsFocusReturnRequest,
            userSettingsFocusReturnRequest, appsFocusReturnRequest, fileManagerFocusReturnRequest,
            contentRootFocusRequester
        )
    }
    // This key handler runs only for keys that the content's preview handler and the screen did
    // not consume.
    val drawerKeyHandler = remember { AppRootDrawerKeyHandler(openDrawerAction, currentScreen) }

    // The Home key returns Home from every screen; the root view's listener catches it where no
    // Compose element holds focus.
    ThemedBox(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(AppRootShellHomeKeyHandler)
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The order decides what shows. A no-network state during the splash is not shown until
        // the splash ends, and the drawer and screens appear only after the permission and
        // launcher steps are done.
        when {
            // When the splash finishes it requests the opening transition instead of hiding
            // itself, so the effect above controls the order.
            showSplash.value -> SplashScreen(
                progress = startupProgress.floatValue,
                currentStep = startupStep.value,
                onFinished = { splashTransitionRequested.value = true }
            )
            // The no-network screen covers both a failed startup check and a failed page or
            // content check.
            showNoNetwork.value -> NoNetworkScreen(
                onRetry = {
                    if (!networkRetryInProgress.value) {
                        // Before startup ever completed, a retry reruns the whole startup check.
                        // Otherwise it only rechecks the network for the pending page change or
                        // held action.
                        if (!startupCompleted.value) {
                            // Startup never got through: run the whole startup check again.
                            showNoNetwork.value = false
                            startupStep.value = StartupCheckStep.IDLE
                            startupProgress.floatValue = 0f
                            // The splash comes back only if it was never shown. Otherwise the
                            // retry runs behind the no-network screen's replacement.
                            showSplash.value = !AppState.splashWasShown
                            startupRequest.intValue++
                        } else {
                            // The guard is set before launching, so presses during the check are
                            // ignored until the retry check clears it.
                            networkRetryInProgress.value = true
                            scope.launch {
                                // The values pendingScreen.value and the held action are taken at
                                // the moment of the press and passed with the states the check
                                // resets.
                                AppRootNetworkRetryCheck(
                                    startupRepository, pendingScreen.value, pendingContentChangeAction.value,
                                    showNoNetwork, pageNetworkCheckCompleted, pageTransitionRequested,
                                    pendingContentChangeAction, networkRetryInProgress
                                )
                            }
                        }
                    }
                },
                onHome = {
                    showNoNetwork.value = false
                    pendingScreen.value = null
                    pendingContentChangeAction.value = null
                    AppState.goHome()
                }
            )
            // Reporting an error keeps the permission screen up. Only onPermissionsDone moves on.
            !permissionsDone.value -> PermissionScreen(
                onPermissionsDone = { permissionsDone.value = true },
                onError = { startupError.value = it }
            )
            // Reporting an error keeps the launcher screen up. Only onDone moves on.
            !launcherDone.value -> DefaultLauncherScreen(
                onDone = { launcherDone.value = true },
                onError = { startupError.value = it }
            )
            else -> ModalNavigationDrawer(
                drawerState = drawerState,
                gesturesEnabled = drawerState.currentValue == DrawerValue.Open,
                drawerContent = {
                    AppDrawer(
                        userState = AppState.userState.value,
                        currentScreen = currentScreen.value,
                        onMenuClick = navigateAction,
                        onRightPressed = closeDrawerAction,
                        focusRequest = drawerFocusRequest.intValue,
                        onBackPressed = {
                            if (currentScreen.value == Screen.HOME) {
                                // On Home, back in the drawer only closes it and bumps Home's
                                // focus counter. Elsewhere it goes through closeDrawerAction.
                                scope.launch { closeDrawerAndBumpHomeFocus(drawerState, homeFocusReturnRequest) }
                            } else {
                                closeDrawerAction()
                            }
                        },
                        drawerOpen = drawerState.targetValue == DrawerValue.Open,
                        iptvOffline = hasActiveIptvContent.value,
                        mediathekOnline = startupCheckResult.value.mediathekEnabled,
                        hideNetworkSections = subscriptionExpired
                    )
                }
            ) {
                // The content root is itself focusable and holds the focus requester used to bring
                // focus back into the screen.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // A pointer press in the content is handed to clearFocusOnPressScope
                            // with the focus manager and the root requester.
                            clearFocusOnPressScope(
                                focusManager, currentScreen, remoteFocusInitializedScreen, contentRootFocusRequester
                            )
                        }
                        .onPreviewKeyEvent(contentKeyHandler)
                        .onKeyEvent { event ->
                            // Left moves focus inside the screen first; at its left edge it opens the drawer.
                            (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft &&
                                focusManager.moveFocus(FocusDirection.Left)) || drawerKeyHandler(event) ||
                                // Back the screen left alone goes to its BackHandler; Compose would make it
                                // a focus exit to this root, which then swallows the next key.
                                (event.type == KeyEventType.KeyDown && event.key == Key.Back &&
                                    backDispatcher?.hasEnabledCallbacks() == true && run { backDispatcher.onBackPressed(); true })
                        }
                        .focusRequester(contentRootFocusRequester)
                        .onFocusChanged { state ->
                            contentIsFocused.value = state.isFocused
                            // Both flags are updated on every focus change, and they feed the
                            // remote focus effect above.
                            contentHasFocus.value = state.hasFocus
                        }
                        .focusable()
                ) {
                    // Each branch passes that screen's focus counter's current value, so an
                    // increment reaches the screen as a new parameter.
                    when (currentScreen.value) {
                        // Home only requests navigations. Its section flags are derived from
                        // homePresentation and the startup result.
                        Screen.HOME -> HomeScreen(
                            onIptvClick = { navigateAction(Screen.IPTV) },
                            onMediathekClick = { navigateAction(Screen.MEDIATHEK) },
                            onSettingsClick = { navigateAction(Screen.SETTINGS) },
                            onCheckSubscriptionClick = {
                                homeSubscriptionCheckStatus.value = HomeSubscriptionCheckStatus.CHECKING
                                scope.launch {
                                    // The check updates the user state on the server's answer. The
                                    // status below is therefore read after it returns.
                                    val result = startupRepository.checkUserDeviceForPage()
                                    // FAILED is checked first. Otherwise the user state is read
                                    // anew rather than from the subscriptionExpired value captured
                                    // before the check. Example: still expired gives
                                    // STILL_EXPIRED, and paid gives IDLE.
                                    homeSubscriptionCheckStatus.value = when {
                                        result == StartupRepository.PageUserCheckResult.FAILED -> HomeSubscriptionCheckStatus.FAILED
                                        AppState.userState.value.isSubscriptionExpired() -> HomeSubscriptionCheckStatus.STILL_EXPIRED
                                        else -> HomeSubscriptionCheckStatus.IDLE
                                    }
                                    // Paid again: reload the account's lists as at start.
                                    if (homeSubscriptionCheckStatus.value == HomeSubscriptionCheckStatus.IDLE) {
                                        // Both counters are bumped: the startup check reloads the
                                        // account data and the Home effects reload the Home
                                        // content.
                                        startupRequest.intValue++
                                        homeReloadRequest.intValue++
                                    }
                                }
                            },
                            onOpenDrawer = openDrawerAction,
                            showIptvSection = (homePresentation == HomeStartupPresentationState.SERVER_CONNECTED &&
                                startupCheckResult.value.hasCompleteIptvData) ||
                                homePresentation == HomeStartupPresentationState.LOCAL_IPTV,
                            showMediathekSection = homePresentation == HomeStartupPresentationState.SERVER_CONNECTED &&
                                startupCheckResult.value.mediathekEnabled,
                            showEmptySetupState = homePresentation == HomeStartupPresentationState.EMPTY ||
                                (homePresentation == HomeStartupPresentationState.SERVER_CONNECTED &&
                                    !startupCheckResult.value.hasAnyPlaylist),
                            subscriptionExpired = subscriptionExpired,
                            subscriptionCheckStatus = homeSubscriptionCheckStatus.value,
                            subscriptionPaidUntil = userState.formattedPayUntilDate(),
                            recentIptvItems = homeRecentIptvItems.value,
                            recentIptvLoading = homeRecentIptvLoading.value,
                            homeMediathekItems = mediathekTopViewItems.value,
                            mediathekItemsLoading = mediathekTopViewsLoading.value,
                            mediathekSectionTitles = AppState.mediathekFilterUiState.value.data?.sections.orEmpty()
                                .mapNotNull { option -> option.key.toIntOrNull()?.let { it to option.title } }.toMap(),
                            onMediathekArticleClick = { id, section ->
                                scope.launch {
                                    // This is the same opener the Mediathek screen uses, but
                                    // without setting a return list afterwards.
                                    AppRootMediathekArticleOpener(
                                        mediathekRecentStorage, id, section, mediathekResumeEntry, mediathekReturnListState,
                                        mediathekReturnFocusItemId, subscriptionExpired, startupCheckResult, currentScreen,
                                        showSplash, showNoNetwork, appUpdateBlocksApp, splashTransitionRequested,
                                        pageTransitionRequested, showTransitionOverlay, pendingScreen, pendingForcedReload,
                                        pageNetworkCheckCompleted
                                    )
                                }
                            },
                            onRecentIptvChannelClick = { countryKey, channelId, listMode ->
                                homeRequestedIptvCountryKey.value = countryKey
                                homeRequestedIptvChannelId.value = channelId
                                homeRequestedIptvChannelListMode.value = listMode
                                navigateAction(Screen.IPTV)
                            },
                            focusReturnRequest = homeFocusReturnRequest.intValue
                        )
                        // Back from Apps goes to the screen stored in screenBeforeApps, not always
                        // Home.
                        Screen.APPS -> InstalledAppsScreen(
                            focusReturnRequest = appsFocusReturnRequest.intValue,
                            onOpenDrawer = openDrawerAction,
                            onBack = { navigateAction(screenBeforeApps.value) }
                        )
                        // The file manager has no onBack parameter here. Only the drawer and the
                        // focus counter are passed.
                        Screen.FILE_MANAGER -> FileManagerScreen(
                            focusReturnRequest = fileManagerFocusReturnRequest.intValue,
                            onOpenDrawer = openDrawerAction
                        )
                        // The device settings screen shares the Settings focus counter. The key it
                        // reports is handed back so that row gets focus again.
                        Screen.DEVICE_SETTINGS -> DeviceSettingsScreen(
                            focusReturnRequest = settingsFocusReturnRequest.intValue,
                            returnFocusKey = deviceSettingsReturnKey.value,
                            onSettingsKey = { deviceSettingsReturnKey.value = it },
                            onBack = { navigateAction(Screen.SETTINGS) }
                        )
                        // The playlist screen returns to Settings on back, like the user settings
                        // screen.
                        Screen.IPTV_ADD_PLAYLIST -> IptvListSettingsScreen(
                            focusReturnRequest = iptvListSettingsFocusReturnRequest.intValue,
                            onBack = { navigateAction(Screen.SETTINGS) }
                        )
                        // Settings opens its sub-screens through navigateAction. Reset, disconnect
                        // and login are handled here in the shell.
                        Screen.SETTINGS -> SettingsScreen(
                            focusReturnRequest = settingsFocusReturnRequest.intValue,
                            onOpenDrawer = openDrawerAction,
                            onBack = { navigateAction(Screen.HOME) },
                            onOpenScreen = navigateAction,
                            onCheckUpdate = { appUpdateSettingsCheckRequest.intValue++ },
                            onEpgUpdateNow = { scope.launch { forceEpgUpdate(epgRepository) } },
                            onResetApp = { appResetAction() },
                            onDisconnect = { scope.launch { disconnectUserData(context) } },
                            onLoginSuccess = { email, _ ->
                                scope.launch {
                                    // Local IPTV and Home data are cleared before the startup
                                    // check reruns, so the new account's data does not mix with
                                    // the old.
                                    clearIptvAndHomeData(
                                        context, email, homeRecentIptvItems, homeRecentIptvLoading,
                                        homeRequestedIptvCountryKey, homeRequestedIptvChannelId,
                                        homeRequestedIptvChannelListMode, iptvReloadRequest, homeReloadRequest,
                                        settingsFocusReturnRequest
                                    )
                                    // The account's lists and data load as at start.
                                    startupRequest.intValue++
                                }
                            }
                        )
                        // The user settings screen returns to Settings on back.
                        Screen.USER_SETTINGS -> UserSettingsScreen(
                            focusReturnRequest = userSettingsFocusReturnRequest.intValue,
                            onOpenDrawer = openDrawerAction,
                            onBack = { navigateAction(Screen.SETTINGS) }
                        )
                        // The requested channel values stay set until IPTV reports them handled,
                        // so a recomposition does not lose them.
                        Screen.IPTV -> IptvScreen(
                            focusReturnRequest = iptvFocusReturnRequest.intValue,
                            reloadRequest = iptvReloadRequest.intValue,
                            requestedCountryKey = homeRequestedIptvCountryKey.value,
                            requestedChannelId = homeRequestedIptvChannelId.value,
                            requestedChannelListMode = homeRequestedIptvChannelListMode.value,
                            onRequestedChannelHandled = {
                                homeRequestedIptvCountryKey.value = null
                                homeRequestedIptvChannelId.value = null
                                homeRequestedIptvChannelListMode.value = null
                            },
                            onOpenDrawer = openDrawerAction
                        )
                        // The Mediathek screen gets the state holders themselves, not their
                        // values, because it writes back its return list, focus item and scroll
                        // position.
                        Screen.MEDIATHEK -> MediathekScreen(
                            startupRepository = startupRepository,
                            focusReturnRequest = mediathekFocusReturnRequest,
                            returnListState = mediathekReturnListState,
                            returnFocusItemId = mediathekReturnFocusItemId,
                            listScrollPosition = mediathekListScrollPosition,
                            contentRefreshInProgress = mediathekContentRefreshInProgress,
                            onOpenDrawer = openDrawerAction,
                            // The opener clears the return list and focus, so the list and card are set as the return target after it.
                            onOpenArticle = { id, section ->
                                scope.launch {
                                    // The opener suspends until it is done, so the two lines after
                                    // it run once it has cleared the return values.
                                    openMediathekArticle(id, section)
                                    mediathekReturnListState.value = AppState.mediathekListUiState.value
                                    mediathekReturnFocusItemId.value = id
                                }
                            },
                            onBack = { navigateAction(Screen.HOME) }
                        )
                        // Only the counter value is passed to the article screen. Its content
                        // changes go through the checked handler, and next articles through the
                        // shared opener.
                        Screen.MEDIATHEK_ARTICLE -> MediathekArticleScreen(
                            startupRepository = startupRepository,
                            focusReturnRequest = mediathekArticleFocusReturnRequest.intValue,
                            resumeEntry = mediathekResumeEntry.value,
                            onRequestContentChange = checkedContentChange,
                            onOpenArticle = { id, section -> scope.launch { openMediathekArticle(id, section) } },
                            // Back restores the list the article was opened from (menu navigation starts it afresh).
                            onBack = {
                                mediathekRestoreBeforeScreen.value = true
                                scope.launch {
                                    // This goes straight to the transition request rather than
                                    // through navigateAction, with the restore flag already set.
                                    navigateWithTransition(
                                        subscriptionExpired, startupCheckResult, currentScreen, showSplash, showNoNetwork,
                                        appUpdateBlocksApp, splashTransitionRequested, pageTransitionRequested,
                                        showTransitionOverlay, pendingScreen, pendingForcedReload, pageNetworkCheckCompleted,
                                        Screen.MEDIATHEK
                                    )
                                }
                            }
                        )
                        // Each screen that is added later joins here with one branch.
                        else -> {}
                    }
                }
            }
        }

        // The update check runs once the app is through its start; a mandatory update blocks the app.
        AppUpdateHost(
            enabled = startupCompleted.value && !showSplash.value,
            checkRequest = appUpdateCheckRequest.intValue,
            settingsCheckRequest = appUpdateSettingsCheckRequest.intValue,
            onBlockingChanged = { blocks ->
                appUpdateBlocksApp.value = blocks
                if (blocks) scope.launch { closeDrawer(drawerState) }
            }
        )
        // This is drawn after the content in the same Box, so the opening overlay lies on top of
        // every screen.
        if (splashTransitionRequested.value) {
            // The overlay reads the animated value, so it recomposes on each frame of the opening.
            SplashOpeningOverlay(progress = splashOpeningProgress.value, modifier = Modifier.fillMaxSize())
        }
        // The page transition overlay is also drawn above the content and above the splash opening
        // overlay.
        if (showTransitionOverlay.value) {
            OvalTransitionOverlay(
                progress = transitionProgress.value,
                mode = transitionMode.value,
                modifier = Modifier.fillMaxSize()
            )
            // The percent text shows only once the cover has fully closed. It never shows during
            // the reveal.
            if (transitionMode.value == OvalTransitionMode.COVER_FROM_BOTTOM && transitionProgress.value >= 1f) {
                // The fraction is shown as a whole percent. Example: a loading progress of 0.426
                // gives 42.
                Text(
                    text = stringResource(
                        R.string.loading_with_percent,
                        (transitionLoadingProgress.value * 100).toInt()
                    ),
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }
        }
        // This is the last child in the Box, so a startup error is drawn on top at the bottom
        // edge.
        startupError.value?.let { code ->
            ErrorManager.message(code)?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }

    // The crash dialog is outside the ThemedBox and opens as its own dialog above the whole shell.
    if (crashNoticeVisible.value && crashNotice != null) {
        AlertDialog(
            onDismissRequest = { crashNoticeVisible.value = false },
            confirmButton = {
                TextButton(onClick = { crashNoticeVisible.value = false }) {
                    Text(stringResource(R.string.dialog_ok))
                }
            },
            title = { Text(stringResource(R.string.error_dialog_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.global_error_recovery_details))
                    // The error type, message, thread and time come from the report handed to
                    // AppRoot.
                    Text("${crashNotice.errorType}: ${crashNotice.message}")
                    // The time is formatted with the device's default locale and time zone.
                    Text(
                        "${crashNotice.threadName} · " +
                            DateFormat.getDateTimeInstance().format(Date(crashNotice.occurredAtEpochMillis))
                    )
                }
            }
        )
    }
}

/** A Box whose text and icons without a colour of their own take the theme's text colour. */
@Composable
private fun ThemedBox(modifier: Modifier, content: @Composable BoxScope.() -> Unit) =
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        // Children that set no colour take onBackground through LocalContentColor, while explicit
        // colours still win.
        Box(modifier = modifier, content = content)
    }

/**
 * Runs the page checks of [screen] through the startup repository. A user the server no longer
 * knows has been cleared by the check, so the page change then goes Home instead.
 */
internal suspend fun runPageChecks(startupRepository: StartupRepository, screen: Screen): Screen {
    // The target starts as the requested screen. Only a USER_STATUS check that finds no user
    // changes it.
    var target = screen
    // The checks run one after another in the screen's order. After a switch to Home, the
    // remaining checks of the requested screen still run.
    for (check in screen.pageChecks) {
        when (check) {
            PageCheckType.USER_STATUS ->
                if (startupRepository.checkUserDeviceForPage() == StartupRepository.PageUserCheckResult.NOT_EXIST) {
                    target = Screen.HOME
                }
            // The data sync checks return nothing used here. Only their effects on the stored data
            // count.
            PageCheckType.IPTV_DATA_SYNC -> startupRepository.checkIptvDataForPage()
            PageCheckType.MEDIATHEK_DATA_SYNC -> startupRepository.checkMediathekDataForPage()
        }
    }
    // When the screen has no page checks, the request is returned unchanged without any call.
    return target
}

/**
 * Starts a page change; AppRoot's transition effect runs the checks and switches the screen. Blocked
 * while the splash or a mandatory update is shown, and for the content screens while the
 * subscription has expired.
 */
internal suspend fun navigateWithTransition(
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
    pageNetworkCheckCompleted: MutableState<Boolean>,
    screen: Screen,
    forced: Boolean = false
) {
    // Nothing changes while the splash, its opening or a blocking update is showing.
    if (showSplash.value || splashTransitionRequested.value || appUpdateBlocksApp.value) return
    // A change already running or pending blocks new ones. The first request wins until the switch
    // completes or the no-network screen's Home button clears it.
    if (showTransitionOverlay.value || pendingScreen.value != null) return
    // With an expired subscription, IPTV, the Mediathek and articles are ignored. Home and
    // Settings are still allowed.
    if (subscriptionExpired && screen in listOf(Screen.IPTV, Screen.MEDIATHEK, Screen.MEDIATHEK_ARTICLE)) return
    // The same screen is ignored unless forced. Example: Home while on Home does nothing, while
    // forced Home runs a full transition.
    if (screen == currentScreen.value && !forced) return
    // The no-network screen is hidden first so the shell shows the content behind the transition.
    showNoNetwork.value = false
    pendingScreen.value = screen
    pendingForcedReload.value = forced
    pageNetworkCheckCompleted.value = false
    // The flag is raised last, so the collector finds pendingScreen and the reset network flag
    // already in place.
    pageTransitionRequested.value = true
}

/**
 * Runs [action] once the network and server are reachable; otherwise keeps it for the retry on the
 * no-network screen. During the splash it runs at once.
 */
internal fun requestCheckedContentChange(
    scope: CoroutineScope,
    networkRetryInProgress: MutableState<Boolean>,
    showSplash: MutableState<Boolean>,
    showNoNetwork: MutableState<Boolean>,
    startupRepository: StartupRepository,
    pendingContentChangeAction: MutableState<(() -> Unit)?>,
    action: () -> Unit
) {
    // During the splash the action runs at once without any network check.
    if (showSplash.value) {
        action()
        return
    }
    // While a retry check is running the request is dropped, not queued.
    if (networkRetryInProgress.value) return
    scope.launch {
        if (startupRepository.checkNetworkAndServerForPage() ==
            StartupRepository.NetworkAndServerCheckResult.AVAILABLE
        ) {
            action()
        } else {
            // Only one held action exists. A newer failure replaces an older one before the retry
            // runs it.
            pendingContentChangeAction.value = action
            showNoNetwork.value = true
        }
    }
}

/** Loads one page of the Mediathek start list into [AppState]. */
internal fun requestMediathekStartPage(scope: CoroutineScope, startupRepository: StartupRepository, page: Int) {
    // Loading is marked before the coroutine starts, so the list shows its loading state at once.
    AppState.markMediathekListLoading(MediathekListMode.START)
    scope.launch {
        // Every result that is not Success, whatever its kind, marks the list load as failed.
        when (val result = startupRepository.loadMediathekStartPage(page)) {
            is StartupRepository.MediathekPageLoadResult.Success ->
                AppState.setMediathekStartPage(result.items, result.page, result.hasNextPage)
            else -> AppState.markMediathekListLoadFailed()
        }
    }
}

/** Loads the Mediathek filter options into [AppState]. */
internal fun appRootRequestMediathekFilterData(scope: CoroutineScope, startupRepository: StartupRepository) {
    // Loading is marked before launch. Each of the three results then leaves the filter state in a
    // final state.
    AppState.markMediathekFilterLoading()
    scope.launch {
        when (val result = startupRepository.loadMediathekFilterData()) {
            is StartupRepository.MediathekFilterLoadResult.Success -> AppState.setMediathekFilterData(result.filterData)
            StartupRepository.MediathekFilterLoadResult.Failed -> AppState.markMediathekFilterLoadFailed()
            // Skipped clears the filter state instead of marking a failure.
            StartupRepository.MediathekFilterLoadResult.Skipped -> AppState.clearMediathekFilterState()
        }
    }
}

/** Loads the Mediathek top views shown on Home. */
internal fun appRootRequestMediathekTopViews(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    startupRepository: StartupRepository,
    itemsState: MutableState<List<MediathekItem>>
) {
    // The flag is raised before launch and reset in finally, also on failure or cancellation.
    loadingState.value = true
    scope.launch {
        try {
            val result = startupRepository.loadMediathekTopViews()
            // A non-success result keeps the items shown before instead of clearing them.
            if (result is StartupRepository.MediathekTopViewsLoadResult.Success) itemsState.value = result.items
        } finally {
            loadingState.value = false
        }
    }
}

/**
 * The content's focus reset: when [drawerClosed] is set, the settled remote focus is forgotten and
 * the current screen is asked for its focus again.
 */
internal object AppRootContent {
    /**
     * The counters are MutableState<Int> here. Each increment is a new value the screen reacts to.
     */
    fun onFocusReset(
        drawerClosed: Boolean,
        currentScreen: MutableState<Screen>,
        remoteFocusInitializedScreen: MutableState<Screen?>,
        homeFocusReturnRequest: MutableState<Int>,
        iptvFocusReturnRequest: MutableState<Int>,
        mediathekFocusReturnRequest: MutableState<Int>,
        mediathekArticleFocusReturnRequest: MutableState<Int>,
        settingsFocusReturnRequest: MutableState<Int>,
        iptvListSettingsFocusReturnRequest: MutableState<Int>,
        userSettingsFocusReturnRequest: MutableState<Int>,
        appsFocusReturnRequest: MutableState<Int>,
        fileManagerFocusReturnRequest: MutableState<Int>,
    ) {
        // With the drawer open nothing changes, so the drawer keeps its focus.
        if (!drawerClosed) return
        // Forgetting the settled screen makes the content key handler treat the screen as not yet
        // focused until focus settles again.
        remoteFocusInitializedScreen.value = null
        // Screens without a branch, such as device settings, get no focus request, but their
        // settled focus is still forgotten.
        when (currentScreen.value) {
            Screen.HOME -> homeFocusReturnRequest.value++
            Screen.IPTV -> iptvFocusReturnRequest.value++
            Screen.MEDIATHEK -> mediathekFocusReturnRequest.value++
            Screen.MEDIATHEK_ARTICLE -> mediathekArticleFocusReturnRequest.value++
            Screen.SETTINGS -> settingsFocusReturnRequest.value++
            Screen.IPTV_ADD_PLAYLIST -> iptvListSettingsFocusReturnRequest.value++
            Screen.USER_SETTINGS -> userSettingsFocusReturnRequest.value++
            Screen.APPS -> appsFocusReturnRequest.value++
            Screen.FILE_MANAGER -> fileManagerFocusReturnRequest.value++
            else -> Unit
        }
    }
}

/**
 * Home's recently watched channels: the stored history, at most five, found again in the channel
 * list, each with its current and next programme from the guide.
 */
internal suspend fun loadHomeRecentIptvItems(context: Context): HomeRecentIptvLoadResult {
    // The stored history order is kept, so the first entries that can be resolved end up on Home.
    val recentChannels = IptvStorage.readRecentChannels(context)
    val countries = IptvChannelListParser.parseCountries(AppRootChannelListJsonLoader(context).orEmpty())
    val logoUrlTemplate = IptvStorage.readDisplayMetadata(context).logoUrlTemplate
    // Whether adult entries are hidden is read once here and applied to every entry below.
    val adultHidden = IptvStorage.isAdultContentHidden(context)
    // The sequence is lazy, so the list is filtered and resolved only until five entries are
    // found. Example: with seven entries where the second is not in the list, the first, third,
    // fourth, fifth and sixth are used.
    val items = recentChannels.asSequence()
        .filterNot { adultHidden && with(IptvStorage) { it.isAdultRecentChannel() } }
        .mapNotNull { recent ->
            val country = countries.firstOrNull { it.countryKey == recent.country } ?: return@mapNotNull null
            // An entry whose country or channel is no longer in the channel list is dropped rather
            // than shown.
            val channel = country.channels.firstOrNull { it.channelId == recent.channelId } ?: return@mapNotNull null
            // The history entry, country and channel are kept together so the guide lookup below
            // can use all three.
            Triple(recent, country, channel)
        }
        .take(5)
        .toList()
        .map { (recent, country, channel) ->
            val epg = EpgStorage.diagnoseChannelAccess(context, channel.channelName, channel.channelId)
            // The guide lookup runs only for the at most five kept channels. Its current programme
            // and first upcoming programme fill the item, and its diagnostic fields are copied as
            // they are.
            HomeRecentIptvItem(
                country = country,
                channel = channel,
                channelListMode = recent.channelListMode,
                category = recent.group,
                logoUrl = IptvStorage.buildChannelLogoUrl(logoUrlTemplate, channel.logo),
                currentProgramme = epg.programmeWindow.currentProgramme,
                nextProgramme = epg.programmeWindow.upcomingProgrammes.firstOrNull(),
                programmeDataLoading = false,
                epgResolvedChannelId = epg.resolvedEpgChannelId,
                epgRelativeFilePath = epg.relativeFilePath,
                epgAbsoluteFilePath = epg.absoluteFilePath,
                epgProgrammeCount = epg.programmeCount,
                epgProgrammeDataAvailable = epg.programmeDataAvailable,
                epgDiagnosticReason = epg.reason,
                epgErrorMessage = epg.errorMessage
            )
        }
    // The two flags tell an empty history apart from an empty channel list when no items come
    // back.
    return HomeRecentIptvLoadResult(items, recentChannels.isNotEmpty(), countries.isNotEmpty())
}
