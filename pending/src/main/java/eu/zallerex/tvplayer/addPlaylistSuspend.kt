/*
 * Links a new IPTV playlist: the URL is checked against the index, then downloaded and parsed, the
 * raw text is stored, and the index, combined channel list and EPG rebuild follow.
 */
package eu.zallerex.tvplayer

import android.content.Context
import java.io.IOException

private suspend fun addPlaylistSuspend(context: Context, inputUrl: String): LocalIptvAddResult {
    val applicationContext = context.applicationContext
    val url = LocalIptvPlaylistRepository.normalizeHttpUrl(inputUrl)
    val currentPlaylists = LocalIptvPlaylistRepository.readIndex(applicationContext)
    // URLs are compared case-insensitively after normalizing, and a match makes require throw
    // IllegalArgumentException before any download.
    require(currentPlaylists.none { it.url.equals(url, ignoreCase = true) }) {
        "Diese IPTV-Liste ist bereits verknüpft."
    }

    val rawPlaylist = LocalIptvPlaylistRepository.downloadText(url)
    val parsed = LocalIptvPlaylistRepository.parseM3u(rawPlaylist)
    // An empty parse throws here, so nothing is written and the index stays unchanged.
    if (parsed.channels.isEmpty()) throw IOException("Die IPTV-Liste enthält keine erkennbaren Sender.")

    // The id is the first 24 characters of the URL hash, so the same URL always maps to the same
    // raw file.
    val id = LocalIptvPlaylistRepository.sha256(url).take(24)
    val rawFile = LocalIptvPlaylistRepository.rawPlaylistFile(applicationContext, id).apply { parentFile?.mkdirs() }
    rawFile.writeText(rawPlaylist, Charsets.UTF_8)
    val playlist = LocalIptvPlaylist(
        id = id,
        url = url,
        channelCount = parsed.channels.size,
        epgUrls = parsed.epgUrls,
        addedAtMillis = System.currentTimeMillis(),
    )
    val updated = currentPlaylists + playlist
    LocalIptvPlaylistRepository.writeIndex(applicationContext, updated)
    LocalIptvPlaylistRepository.rebuildCombinedChannelList(applicationContext, updated)
    LocalIptvEpgBackgroundManager.enqueueRebuild(applicationContext)
    return LocalIptvAddResult(playlist)
}
