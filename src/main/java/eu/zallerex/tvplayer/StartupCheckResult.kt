/*
 * Holds an immutable set of startup flags, some for locally stored data and some for server check
 * results. The computed properties derive connection state, playlist availability, check
 * completion and the setup prompt from these flags. They are recomputed on every read, so a copy()
 * with changed flags updates all derived values.
 */
package eu.zallerex.tvplayer

data class StartupCheckResult(
    val isChecked: Boolean = false,

    val hasApiToken: Boolean = false,
    val hasName: Boolean = false,
    val hasVname: Boolean = false,
    val hasMail: Boolean = false,
    val hasPayUntil: Boolean = false,

    val hasIptvKey: Boolean = false,
    val hasIptvEpgUrl: Boolean = false,
    val hasIptvLiveUrl: Boolean = false,
    val hasIptvArchivUrl: Boolean = false,
    val hasIptvChannelList: Boolean = false,

    val mediathekEnabled: Boolean = false,
    val hasMediathekList: Boolean = false,

    val userDeviceChecked: Boolean = false,
    val userExists: Boolean = false,

    val iptvChecked: Boolean = false,
    val mediathekChecked: Boolean = false,

    val serverCheckFailed: Boolean = false
) {
    val hasStoredLogin: Boolean
        get() = hasApiToken && hasMail

    val hasCompleteAccount: Boolean
        get() = hasApiToken &&
            hasName &&
            hasVname &&
            hasMail &&
            hasPayUntil

    val hasCompleteIptvData: Boolean
        get() = hasIptvKey &&
            hasIptvLiveUrl &&
            hasIptvArchivUrl &&
            hasIptvChannelList

    // Basis-/Startstabilität: Ein lokal gespeicherter User bleibt verbunden, auch wenn der Server gerade nicht erreichbar ist.
    // Vor dem ersten Prüfstart darf niemals "nicht verbunden" angezeigt werden.
    val isUserConnected: Boolean
        get() = hasStoredLogin && (userExists || serverCheckFailed || !userDeviceChecked)

    val hasAnyPlaylist: Boolean
        get() = hasCompleteIptvData ||
            (mediathekEnabled && hasMediathekList)

    /**
     * The mediathek result is only awaited when the mediathek is enabled.
     */
    val playlistChecksFinished: Boolean
        get() = iptvChecked && (!mediathekEnabled || mediathekChecked)

    // false erst anzeigen, wenn alle vorhandenen Serverreaktionen wirklich geprüft wurden.
    val serverChecksFinished: Boolean
        get() = if (!hasStoredLogin || serverCheckFailed) {
            // Without a stored login, or after a failed server check, there is nothing left to
            // wait for.
            true
        } else if (!userDeviceChecked) {
            false
        } else if (!userExists) {
            // The server reported no such user, so playlist results are not awaited.
            true
        } else {
            playlistChecksFinished
        }

    /**
     * Example: isChecked is true and a login is stored, but userDeviceChecked is true and
     * userExists is false, so the user is not connected. With no IPTV data and no mediathek list,
     * the prompt is shown.
     */
    val showSetupPrompt: Boolean
        get() = isChecked &&
            !isUserConnected &&
            !hasAnyPlaylist
}
