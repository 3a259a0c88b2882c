/*
 * Enumerates three page check kinds: user status and two data syncs.
 */
package eu.zallerex.tvplayer

enum class PageCheckType {
    USER_STATUS,
    IPTV_DATA_SYNC,
    MEDIATHEK_DATA_SYNC
}
