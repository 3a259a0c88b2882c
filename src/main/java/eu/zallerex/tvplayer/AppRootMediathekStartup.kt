/*
 * Starts the Mediathek data requests at startup, first for filter data and then for top views.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun appRootMediathekStartup(
    scope: CoroutineScope,
    startupRepository: StartupRepository,
    mediathekTopViewsLoadingDelegate: MutableState<Boolean>,
    mediathekTopViewItemsDelegate: MutableState<List<MediathekItem>>
) {
    // Only the top-views request gets the loading flag and the target list, so only that request
    // reports loading and results here.
    appRootRequestMediathekFilterData(scope, startupRepository)
    appRootRequestMediathekTopViews(scope, mediathekTopViewsLoadingDelegate, startupRepository, mediathekTopViewItemsDelegate)
}
