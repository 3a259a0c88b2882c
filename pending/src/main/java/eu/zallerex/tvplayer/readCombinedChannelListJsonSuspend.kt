/*
 * Returns the trimmed combined channel JSON, or an empty string when that file is missing or is
 * not a regular file.
 */
package eu.zallerex.tvplayer

import android.content.Context
import java.io.File

private suspend fun readCombinedChannelListJsonSuspend(context: Context): String {
    val file = File(LocalIptvPlaylistRepository.directory(context.applicationContext), "combined_channels.json")
    return if (file.isFile) file.readText(Charsets.UTF_8).trim() else ""
}
