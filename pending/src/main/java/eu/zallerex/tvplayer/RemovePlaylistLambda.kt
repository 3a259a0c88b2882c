/*
 * Removes one playlist by ID: it drops the playlist from the saved index, deletes its raw file,
 * rebuilds the combined channel list, clears channel references to it and queues a background EPG
 * rebuild.
 */
package eu.zallerex.tvplayer

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class RemovePlaylistLambda(
    private val context: Context,
    private val playlistId: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val appContext = context.applicationContext
        // An ID missing from the index leaves this list unchanged, yet every later step still
        // runs.
        val nextPlaylists = LocalIptvPlaylistRepository.readIndex(appContext).filterNot { it.id == playlistId }
        LocalIptvPlaylistRepository.rawPlaylistFile(appContext, playlistId).delete()
        LocalIptvPlaylistRepository.writeIndex(appContext, nextPlaylists)
        LocalIptvPlaylistRepository.rebuildCombinedChannelList(appContext, nextPlaylists)
        IptvStorage.removeLocalPlaylistChannelReferences(appContext, playlistId)
        LocalIptvEpgBackgroundManager.enqueueRebuild(appContext)
    }
}
