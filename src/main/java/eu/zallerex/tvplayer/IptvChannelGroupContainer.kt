package eu.zallerex.tvplayer

/**
 * Pairs a group key with its display name and its channels.
 */
internal data class IptvChannelGroupContainer(
    val key: String,
    val displayName: String,
    val channels: List<IptvChannel>,
)
