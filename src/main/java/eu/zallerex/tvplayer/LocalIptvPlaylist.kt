/*
 * Describes one stored playlist; lists of these feed the local EPG rebuild.
 */
package eu.zallerex.tvplayer

data class LocalIptvPlaylist(
    val id: String,
    val url: String,
    val channelCount: Int,
    val epgUrls: List<String>,
    val addedAtEpochMillis: Long
)
