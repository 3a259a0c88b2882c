/*
 * Version code and download file URL of an available update, as carried by UpdateAvailable.
 */
package eu.zallerex.tvplayer

data class AppUpdateInfo(
    val versionCode: Int,
    val fileUrl: String,
)
