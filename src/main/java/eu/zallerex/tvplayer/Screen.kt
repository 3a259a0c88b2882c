/*
 * Lists the app's screens, each tagged with a level, the page checks it declares and an optional
 * drawer configuration key. HOME is the only MAIN screen and the only one without a drawer key.
 * HOME and FILE_MANAGER declare no page checks, and every other screen declares USER_STATUS first.
 */
package eu.zallerex.tvplayer

enum class Screen(
    val level: ScreenLevel,
    val pageChecks: List<PageCheckType>,
    val drawerConfigurationKey: DrawerConfigurationKey? = null
) {
    /**
     * Leaves drawerConfigurationKey at its null default, so hasCustomDrawerConfiguration is false
     * only here.
     */
    HOME(
        level = ScreenLevel.MAIN,
        pageChecks = emptyList()
    ),
    IPTV(
        level = ScreenLevel.SUB,
        pageChecks = listOf(
            PageCheckType.USER_STATUS,
            PageCheckType.IPTV_DATA_SYNC
        ),
        drawerConfigurationKey = DrawerConfigurationKey.IPTV
    ),
    MEDIATHEK(
        level = ScreenLevel.SUB,
        pageChecks = listOf(
            PageCheckType.USER_STATUS,
            PageCheckType.MEDIATHEK_DATA_SYNC
        ),
        drawerConfigurationKey = DrawerConfigurationKey.MEDIATHEK
    ),
    /**
     * Shares the MEDIATHEK drawer key but skips the MEDIATHEK_DATA_SYNC check.
     */
    MEDIATHEK_ARTICLE(
        level = ScreenLevel.SUB,
        pageChecks = listOf(PageCheckType.USER_STATUS),
        drawerConfigurationKey = DrawerConfigurationKey.MEDIATHEK
    ),
    APPS(
        level = ScreenLevel.SUB,
        pageChecks = listOf(PageCheckType.USER_STATUS),
        drawerConfigurationKey = DrawerConfigurationKey.APPS
    ),
    FILE_MANAGER(
        level = ScreenLevel.SUB,
        pageChecks = emptyList(),
        drawerConfigurationKey = DrawerConfigurationKey.FILE_MANAGER
    ),
    SETTINGS(
        level = ScreenLevel.SUB,
        pageChecks = listOf(PageCheckType.USER_STATUS),
        drawerConfigurationKey = DrawerConfigurationKey.SETTINGS
    ),
    /**
     * Reuses the SETTINGS drawer key, so two screens map to one configuration.
     */
    DEVICE_SETTINGS(
        level = ScreenLevel.SUB,
        pageChecks = listOf(PageCheckType.USER_STATUS),
        drawerConfigurationKey = DrawerConfigurationKey.SETTINGS
    ),
    IPTV_ADD_PLAYLIST(
        level = ScreenLevel.SUB,
        pageChecks = listOf(PageCheckType.USER_STATUS),
        drawerConfigurationKey = DrawerConfigurationKey.IPTV_ADD_PLAYLIST
    ),
    MEDIATHEK_ADD_PLAYLIST(
        level = ScreenLevel.SUB,
        pageChecks = listOf(PageCheckType.USER_STATUS),
        drawerConfigurationKey = DrawerConfigurationKey.MEDIATHEK_ADD_PLAYLIST
    ),
    USER_SETTINGS(
        level = ScreenLevel.SUB,
        pageChecks = listOf(PageCheckType.USER_STATUS),
        drawerConfigurationKey = DrawerConfigurationKey.USER_SETTINGS
    );

    val isMainLevel: Boolean
        get() = level == ScreenLevel.MAIN

    /**
     * With only two levels, this is always the negation of isMainLevel.
     */
    val isSubLevel: Boolean
        get() = level == ScreenLevel.SUB

    val hasCustomDrawerConfiguration: Boolean
        get() = drawerConfigurationKey != null
}
