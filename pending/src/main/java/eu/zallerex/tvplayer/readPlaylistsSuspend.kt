/*
 * Returns the playlist index, read through the application context.
 */
package eu.zallerex.tvplayer

import android.content.Context

private suspend fun readPlaylistsSuspend(context: Context): List<LocalIptvPlaylist> =
    LocalIptvPlaylistRepository.readIndex(context.applicationContext)
