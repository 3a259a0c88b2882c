/*
 * Holds one season translation's title and its episode sources, which default to none.
 */
package eu.zallerex.tvplayer

data class MediathekSeasonTranslation(
    val title: String,
    val episodes: List<MediathekEpisodeSource> = emptyList(),
)
