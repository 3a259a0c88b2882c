package eu.zallerex.tvplayer

/** Jednotné identifikátory focusu v nastavení. */
enum class SettingsFocusTarget {
    THEME_DARK,
    THEME_LIGHT,
    NETWORK_SETTINGS,
    DEVICE_SETTINGS,
    DEFAULT_LAUNCHER,
    UPDATE_CHECK,
    RESET_APP,
    /**
     * Each EPG interval option has its own focus target.
     */
    EPG_INTERVAL_3,
    EPG_INTERVAL_5,
    EPG_INTERVAL_7,
    EPG_UPDATE_NOW,
    USER_SETTINGS,
    DISCONNECT,
    LOGIN_INPUT,
    LOGIN_CONFIRM,
    // IPTV URL playlistu.
    IPTV_PLAYLIST
}
