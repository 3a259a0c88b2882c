/*
 * Result of an update check: either up to date with the server's version code, or an update is
 * available.
 */
package eu.zallerex.tvplayer

sealed interface AppUpdateCheckResult {
    data class UpToDate(val serverVersionCode: Int) : AppUpdateCheckResult
    data class UpdateAvailable(val updateInfo: AppUpdateInfo) : AppUpdateCheckResult
}
