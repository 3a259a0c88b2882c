/*
 * Lists home-screen focus targets.
 */
package eu.zallerex.tvplayer

internal enum class HomeFocusTarget {
    LOGO,
    IPTV,
    MEDIATHEK,
    RECENT,
    MEDIATHEK_ITEM,
    SETTINGS,
    SUBSCRIPTION_CHECK
}
