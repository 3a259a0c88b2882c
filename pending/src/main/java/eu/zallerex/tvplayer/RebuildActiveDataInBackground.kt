/*
 * Public suspend entry point for the active-data rebuild that forwards the context, resume set and
 * optional callbacks unchanged to EpgStorage; only the context is required.
 */
package eu.zallerex.tvplayer

import android.content.Context

public suspend fun rebuildActiveData(
    context: Context,
    resumeSavedIptvChannelIds: Set<String> = emptySet(),
    onIptvChannelSaved: (suspend (String) -> Unit)? = null,
    onProgress: ((Int) -> Unit)? = null,
) {
    EpgStorage.rebuildActiveDataOnProcessingThread(
        context = context,
        resumeSavedIptvChannelIds = resumeSavedIptvChannelIds,
        onIptvChannelSaved = onIptvChannelSaved,
        onProgress = onProgress,
    )
}
