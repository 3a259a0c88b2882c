/*
 * Bundles the loaded recent items with flags for stored history and channel-list availability.
 */
package eu.zallerex.tvplayer

data class HomeRecentIptvLoadResult(
    val items: List<HomeRecentIptvItem>,
    val hasStoredHistory: Boolean,
    val channelListAvailable: Boolean
)
