/*
 * Holds one video's id, title and language, with channel and thumbnail URL defaulting to empty.
 */
package eu.zallerex.tvplayer

data class YouTubeTrailerResult(
    val videoId: String,
    val title: String,
    val language: String,
    val channelTitle: String = "",
    val thumbnailUrl: String = "",
)
