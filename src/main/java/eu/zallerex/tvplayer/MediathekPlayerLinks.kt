/*
 * Groups movie, season and trailer sources; each list defaults to empty and is never null.
 */
package eu.zallerex.tvplayer

data class MediathekPlayerLinks(
    val movie: List<MediathekMovieSource> = emptyList(),
    val seasons: List<MediathekSeason> = emptyList(),
    val trailer: List<MediathekTrailerSource> = emptyList()
)
