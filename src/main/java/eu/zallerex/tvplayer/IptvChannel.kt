/*
 * Holds one channel's attributes as strings; the parser fills each from trimmed JSON, using an
 * empty string for missing keys.
 */
package eu.zallerex.tvplayer

data class IptvChannel(
    val channelId: String,
    val channelName: String,
    val land: String,
    val lang: String,
    val group: String,
    val jufree: String,
    val logo: String,
    val catchup: String,
    val catchupDays: String,
    val timeshift: String,
    val state: String,
    val epgChannelId: String = "",
)
