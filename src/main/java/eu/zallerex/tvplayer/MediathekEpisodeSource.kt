/*
 * Describes one episode source: its number, title, link, quality names and wd value.
 */
package eu.zallerex.tvplayer

data class MediathekEpisodeSource(
    val number: Int,
    val title: String,
    val link: String,
    val qualities: List<String>,
    val wd: String
)
