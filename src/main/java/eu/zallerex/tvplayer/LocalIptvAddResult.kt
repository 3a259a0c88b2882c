package eu.zallerex.tvplayer

/**
 * epgWarning stays null unless a caller supplies one alongside the playlist.
 */
data class LocalIptvAddResult(
    val playlist: LocalIptvPlaylist,
    val epgWarning: String? = null
)
