/*
 * Holds one episode's fields as strings and builds a compact season/episode label.
 */
package eu.zallerex.tvplayer

data class MediathekLastEpisode(
    val postId: String,
    val season: String,
    val episode: String,
    val translation: String,
    val date: String
) {
    val shortLabel: String
        get() {
            // If either part is blank, the label is empty; season " 2" with episode "5" gives "S2
            // • E5".
            if (season.trim().isBlank() || episode.trim().isBlank()) return ""
            return "S${season.trim()} • E${episode.trim()}"
        }
}
