package eu.zallerex.tvplayer

/**
 * Position starts at zero and all flags default to false.
 */
internal data class MediathekPlayerSession(
    val playlist: List<MediathekPlaybackEntry>,
    val startIndex: Int,
    val initialPositionMs: Long = 0L,
    val isTrailer: Boolean = false,
    val autoAdvanceAllItems: Boolean = false,
    val backClosesPlayer: Boolean = false
)
