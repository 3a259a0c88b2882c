/*
 * Pairs a list of channels with a lookup key and a display name.
 */
package eu.zallerex.tvplayer

data class IptvChannelGroupContainer(
    val key: String,
    val displayName: String,
    val channels: List<IptvChannel>,
)
