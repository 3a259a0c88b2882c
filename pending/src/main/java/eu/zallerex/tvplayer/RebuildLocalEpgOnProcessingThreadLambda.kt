/*
 * Wraps a context and a shared checkpoint reference into a suspending callback that passes each
 * received station UID to LocalIptvPlaylistRepository.recordSavedIptvChannel.
 */
package eu.zallerex.tvplayer

import android.content.Context
import kotlin.jvm.internal.Ref

internal class RebuildLocalEpgOnProcessingThreadLambda(
    private val activeCheckpoint: Ref.ObjectRef<EpgUpdateCheckpoint.State>,
    private val context: Context
) : suspend (String) -> Unit {
    override suspend fun invoke(stationUid: String) {
        LocalIptvPlaylistRepository.recordSavedIptvChannel(activeCheckpoint, context, stationUid)
    }
}
