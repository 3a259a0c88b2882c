/*
 * Lists home-screen focus targets; being private, it is usable only within this file.
 */
package eu.zallerex.tvplayer

private enum class HomeFocusTarget {
    LOGO,
    IPTV,
    MEDIATHEK,
    RECENT,
    MEDIATHEK_ITEM,
    SETTINGS,
    SUBSCRIPTION_CHECK
}
