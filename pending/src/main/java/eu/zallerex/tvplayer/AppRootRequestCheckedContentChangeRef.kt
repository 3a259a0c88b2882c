/*
 * Wraps the checked content-change request in a callable object that keeps the coroutine scope,
 * state holders and repository, so callers only pass the action.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AppRootRequestCheckedContentChangeRef(
    private val scope: CoroutineScope,
    private val networkRetryInProgressDelegate: MutableState<Boolean>,
    private val showSplashDelegate: MutableState<Boolean>,
    private val showNoNetworkDelegate: MutableState<Boolean>,
    private val startupRepository: StartupRepository,
    private val pendingContentChangeActionDelegate: MutableState<(() -> Unit)?>
) : (() -> Unit) -> Unit {
    /**
     * Each call forwards the captured dependencies together with the given action and returns
     * nothing.
     */
    override fun invoke(action: () -> Unit) {
        appRootRequestCheckedContentChange(scope, networkRetryInProgressDelegate, showSplashDelegate, showNoNetworkDelegate, startupRepository, pendingContentChangeActionDelegate, action)
    }
}
