/*
 * Holds one recently opened mediathek title with its playback position, duration and open time,
 * and can rebuild a MediathekItem from it.
 */
package eu.zallerex.tvplayer

data class MediathekRecentEntry(
    val id: Int,
    val section: Int,
    val title: String,
    val originalTitle: String,
    val year: Int,
    val poster: String,
    val categories: List<String>,
    val countries: List<String>,
    val translation: String,
    val playbackQuality: String,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val positionMs: Long,
    val durationMs: Long,
    val lastOpenedAt: Long
) {
    /**
     * Values the entry does not store are passed as empty strings, zero, an empty list, false or
     * null.
     */
    fun toMediathekItem() = MediathekItem(
        id,
        section,
        "",
        title,
        originalTitle,
        year,
        "",
        "",
        poster,
        countries,
        categories,
        playbackQuality,
        0,
        emptyList(),
        false,
        false,
        null,
        if (seasonNumber != null && episodeNumber != null) {
            // Built only when both numbers are present; season 2, episode 5 gives "2" and "5",
            // with the entry id as text and the saved translation.
            MediathekLastEpisode(id.toString(), seasonNumber.toString(), episodeNumber.toString(), translation, "")
        } else {
            // Entries missing either the season or the episode number get no last episode.
            null
        }
    )
}
