/*
 * Holds channel group containers together with a separate list of ungrouped channels.
 */
package eu.zallerex.tvplayer

data class IptvGroupedChannelList(
    val groups: List<IptvChannelGroupContainer>,
    val ungroupedChannels: List<IptvChannel>
)
