/*
 * A recently watched channel with its watch time in epoch milliseconds.
 */
package eu.zallerex.tvplayer

data class IptvRecentChannel(
    val country: String,
    val group: String,
    val channelName: String,
    val channelId: String,
    val channelListMode: String = "COUNTRY",
    val watchedAtEpochMillis: Long
)
