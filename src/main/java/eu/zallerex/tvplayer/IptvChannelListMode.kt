package eu.zallerex.tvplayer

internal enum class IptvChannelListMode {
    COUNTRY,
    FAVORITES,
}
