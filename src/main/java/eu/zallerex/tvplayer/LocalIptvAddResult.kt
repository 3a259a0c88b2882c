package eu.zallerex.tvplayer

/**
 * epgWarning stays null unless a caller supplies one alongside the playlist. A DUPLICATE result
 * carries the playlist already stored and the message to show.
 */
data class LocalIptvAddResult(
    val playlist: LocalIptvPlaylist,
    val epgWarning: String? = null,
    val added: Boolean = true,
    val status: LocalIptvAddStatus = LocalIptvAddStatus.ADDED,
    val message: String? = null
)

enum class LocalIptvAddStatus { ADDED, DUPLICATE }
