/*
 * Reads the app version, the primary CPU ABI with core count, free and total RAM, and free and
 * total internal storage as display strings. Each value is read in its own runCatching, so any
 * exception affects only that line, which keeps its placeholder from a default instance.
 * freeOfTotal renders byte counts with the platform short file-size formatter.
 */
package eu.zallerex.tvplayer

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.text.format.Formatter
import androidx.core.content.pm.PackageInfoCompat

/**
 * Each default is the placeholder shown until a value is read, and it stays if reading fails.
 */
internal data class SettingsSystemInformation(
    val version: String = "Wird ermittelt …",
    val processor: String = "Wird ermittelt …",
    val memory: String = "Wird ermittelt …",
    val storage: String = "Wird ermittelt …"
)

/**
 * Reads the four lines of the settings' left column. A value that cannot be read keeps its
 * placeholder.
 */
internal fun readSettingsSystemInformation(context: Context): SettingsSystemInformation {
    val defaults = SettingsSystemInformation()
    val version = runCatching {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        "${packageInfo.versionName} (${PackageInfoCompat.getLongVersionCode(packageInfo)})"
    }.getOrDefault(defaults.version)
    /**
     * An empty SUPPORTED_ABIS array makes first() throw, which is caught and yields the
     * placeholder.
     */
    val processor = runCatching {
        "${Build.SUPPORTED_ABIS.first()}, ${Runtime.getRuntime().availableProcessors()} Kerne"
    }.getOrDefault(defaults.processor)
    val memory = runCatching {
        val memoryInfo = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java).getMemoryInfo(memoryInfo)
        freeOfTotal(context, memoryInfo.availMem, memoryInfo.totalMem)
    }.getOrDefault(defaults.memory)
    val storage = runCatching {
        // StatFs on filesDir measures the filesystem that holds the app's internal files
        // directory.
        val statFs = StatFs(context.filesDir.absolutePath)
        freeOfTotal(context, statFs.availableBytes, statFs.totalBytes)
    }.getOrDefault(defaults.storage)
    return SettingsSystemInformation(version, processor, memory, storage)
}

/**
 * Both sizes go through the context-aware formatter, so units follow the device's locale settings.
 */
private fun freeOfTotal(context: Context, freeBytes: Long, totalBytes: Long): String =
    "${Formatter.formatShortFileSize(context, freeBytes)} frei von ${Formatter.formatShortFileSize(context, totalBytes)}"
