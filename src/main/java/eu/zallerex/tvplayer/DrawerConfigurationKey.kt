/*
 * Defines nine fixed keys that can label drawer configurations.
 */
package eu.zallerex.tvplayer

enum class DrawerConfigurationKey {
    HOME,
    IPTV,
    MEDIATHEK,
    APPS,
    FILE_MANAGER,
    SETTINGS,
    IPTV_ADD_PLAYLIST,
    MEDIATHEK_ADD_PLAYLIST,
    USER_SETTINGS
}
