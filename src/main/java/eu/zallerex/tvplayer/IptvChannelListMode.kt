/*
 * Lists the two channel list modes, by country or by favorites.
 */
package eu.zallerex.tvplayer

enum class IptvChannelListMode {
    COUNTRY,
    FAVORITES,
}
