/*
 * Immutable record of one playable stream and its URL; season and episode numbers may be null.
 */
package eu.zallerex.tvplayer

data class MediathekPlaybackEntry(
    val articleId: Int,
    val articleTitle: String,
    val translation: String,
    val quality: String,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val displayTitle: String,
    val streamUrl: String
)
