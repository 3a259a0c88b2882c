/*
 * Pairs a trailer link with its translation label and available quality names.
 */
package eu.zallerex.tvplayer

data class MediathekTrailerSource(
    val link: String,
    val translation: String,
    val qualities: List<String>,
)
