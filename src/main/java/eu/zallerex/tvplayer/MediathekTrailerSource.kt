package eu.zallerex.tvplayer

/**
 * Every field is required here; none has a default value.
 */
internal data class MediathekTrailerSource(
    val link: String,
    val translation: String,
    val qualities: List<String>,
)
