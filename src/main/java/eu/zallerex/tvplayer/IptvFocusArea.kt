/*
 * Names six focus areas, which IptvFocusTarget pairs with a string key.
 */
package eu.zallerex.tvplayer

internal enum class IptvFocusArea {
    RECENT,
    FAVORITES,
    COUNTRY,
    CHANNEL_GROUP,
    CHANNEL,
    CHANNEL_PAGE
}
