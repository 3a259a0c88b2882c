/*
 * Maps one page-level network and server check onto shared UI flags. It either resumes a screen
 * transition or runs a deferred content action.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/** Runs the network retry check and clears its busy state exactly once. */
internal suspend fun AppRootNetworkRetryCheck(
    startupRepository: StartupRepository,
    targetScreen: Screen?,
    pendingContentAction: (() -> Unit)?,
    showNoNetwork: MutableState<Boolean>,
    pageNetworkCheckCompleted: MutableState<Boolean>,
    pageTransitionRequested: MutableState<Boolean>,
    pendingContentChangeAction: MutableState<(() -> Unit)?>,
    networkRetryInProgress: MutableState<Boolean>
) {
    try {
        when (startupRepository.checkNetworkAndServerForPage()) {
            StartupRepository.NetworkAndServerCheckResult.AVAILABLE -> {
                showNoNetwork.value = false
                // A non-null target means a screen change is waiting on this check. Otherwise the
                // retry was for the content change held in pendingContentAction.
                if (targetScreen != null) {
                    pageNetworkCheckCompleted.value = true
                    pageTransitionRequested.value = true
                } else {
                    // The shared slot is emptied before the captured action runs.
                    pendingContentChangeAction.value = null
                    pendingContentAction?.invoke()
                }
            }
            StartupRepository.NetworkAndServerCheckResult.UNAVAILABLE -> {
                pageNetworkCheckCompleted.value = false
            }
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so that it is not treated as a failed check.
        throw cancellation
    } catch (_: Exception) {
        pageNetworkCheckCompleted.value = false
    } finally {
        // This runs on success, on failure and on cancellation alike.
        networkRetryInProgress.value = false
    }
}
