/*
 * Suspending wrapper that hands the given playlists to the repository's processing-thread EPG
 * rebuild.
 */
package eu.zallerex.tvplayer

import android.content.Context

private suspend fun rebuildLocalEpgSuspend(context: Context, playlists: List<LocalIptvPlaylist>) {
    LocalIptvPlaylistRepository.rebuildLocalEpgOnProcessingThread(context, playlists)
}
