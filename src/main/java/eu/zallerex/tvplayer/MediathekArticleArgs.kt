package eu.zallerex.tvplayer

/** Arguments for opening a Mediathek article. */
data class MediathekArticleArgs(val id: Int, val section: Int)
