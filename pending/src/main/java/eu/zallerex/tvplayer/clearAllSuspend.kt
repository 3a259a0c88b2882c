/*
 * Cancels pending EPG work, deletes the whole local playlist directory, and returns the byte count
 * that Log.w reports for its warning.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log

private suspend fun clearAllSuspend(context: Context): Int {
    val applicationContext = context.applicationContext
    LocalIptvEpgBackgroundManager.cancelPendingWork()
    LocalIptvPlaylistRepository.directory(applicationContext).deleteRecursively()
    return Log.w("LocalIptvStorage", "Nur lokale IPTV-Playlistdateien wurden entfernt; EPG-Daten bleiben unverändert.")
}
