/*
 * Adapts requestCheckedContentChange to a function type that takes an action. The scope, the
 * network-retry, splash and no-network flags, the startup repository and the pending-action holder
 * are all bound at construction, so callers pass only the action.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CheckedContentChangeHandler(
    private val scope: CoroutineScope,
    private val networkRetryInProgress: MutableState<Boolean>,
    private val showSplash: MutableState<Boolean>,
    private val showNoNetwork: MutableState<Boolean>,
    private val startupRepository: StartupRepository,
    private val pendingContentChangeAction: MutableState<(() -> Unit)?>
) : (() -> Unit) -> Unit {
    /**
     * Each call forwards its action together with the same bound state, and
     * requestCheckedContentChange decides how and when that action runs.
     */
    override fun invoke(action: () -> Unit) {
        requestCheckedContentChange(
            scope = scope,
            networkRetryInProgress = networkRetryInProgress,
            showSplash = showSplash,
            showNoNetwork = showNoNetwork,
            startupRepository = startupRepository,
            pendingContentChangeAction = pendingContentChangeAction,
            action = action
        )
    }
}
