/*
 * Immutable record pairing a movie link with its translation, qualities and wd.
 */
package eu.zallerex.tvplayer

data class MediathekMovieSource(
    val link: String,
    val translation: String,
    val qualities: List<String>,
    val wd: String
)
