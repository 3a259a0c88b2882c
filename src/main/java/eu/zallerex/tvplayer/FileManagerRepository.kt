package eu.zallerex.tvplayer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Storage roots, directory listings and the external apps that open files for the file manager.
 * Built from the application context, so external activities are started as new tasks.
 */
class FileManagerRepository(private val context: Context) {

    fun hasRequiredStorageAccess(): Boolean = PermissionManager.hasSharedStorageAccess(context)

    // Null when the device has no screen for all-files access (always below Android 11).
    fun storagePermissionIntent(): Intent? = PermissionManager.sharedStorageSettingsIntent(context)

    fun hasPackageInstallAccess(): Boolean = PermissionManager.canInstallAppUpdates(context)

    fun requestPackageInstallPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { context.startActivity(intent) }.isSuccess) AppState.markExternalFileManagerLaunch()
    }

    // The shared internal storage first, then every other mounted volume (SD card or USB drive).
    fun loadStorageRoots(): List<FileManagerStorageRoot> {
        val storageManager = context.getSystemService(StorageManager::class.java)
        val internal = Environment.getExternalStorageDirectory()
        // getExternalFilesDirs holds one app folder per volume: <volume>/Android/data/<package>/files.
        val volumes = context.getExternalFilesDirs(null).drop(1).filterNotNull()
            .map { File(it.absolutePath.substringBefore("/Android/")) }
        return listOf(internal).plus(volumes).filter { it.isDirectory }.map { directory ->
            val description = storageManager?.getStorageVolume(directory)?.getDescription(context).orEmpty()
            val type = when {
                directory == internal -> FileManagerStorageType.INTERNAL
                description.contains("usb", ignoreCase = true) -> FileManagerStorageType.USB
                else -> FileManagerStorageType.SD_CARD
            }
            val name = when (type) {
                FileManagerStorageType.INTERNAL -> R.string.file_manager_internal_storage
                FileManagerStorageType.USB -> R.string.file_manager_usb_storage
                FileManagerStorageType.SD_CARD -> R.string.file_manager_sd_card
            }
            FileManagerStorageRoot(
                id = directory.absolutePath,
                displayName = context.getString(name),
                absolutePath = directory.absolutePath,
                type = type,
                availableBytes = directory.usableSpace,
                totalBytes = directory.totalSpace,
            )
        }
    }

    // Folders first, then files, each by name. A null path lists the root itself. An unreadable
    // folder throws, so the screen shows its read error.
    fun listDirectory(root: FileManagerStorageRoot, path: String?): List<FileManagerEntry> {
        val directory = File(path ?: root.absolutePath)
        val files = directory.listFiles() ?: throw IOException("Ordner nicht lesbar: ${directory.absolutePath}")
        return files.map { file ->
            val extension = file.extension.lowercase(Locale.ROOT)
            val mimeType = if (file.isDirectory) "" else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
            val type = when {
                file.isDirectory -> FileManagerEntryType.DIRECTORY
                extension == "apk" -> FileManagerEntryType.APK
                mimeType.startsWith("video/") -> FileManagerEntryType.VIDEO
                mimeType.startsWith("image/") -> FileManagerEntryType.IMAGE
                else -> FileManagerEntryType.OTHER
            }
            // Every root lies on shared external storage ("sdcard" or a removable volume).
            FileManagerEntry(file.absolutePath, file.name, type, mimeType, if (file.isDirectory) 0L else file.length(), file.lastModified(), isExternalSd = true)
        }.sortedWith(compareBy<FileManagerEntry> { !it.isDirectory }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.displayName })
    }

    // False without install access, so the caller can ask for it and retry, and when no installer
    // is there.
    fun openApk(entry: FileManagerEntry): Boolean =
        hasPackageInstallAccess() && openFile(entry, "application/vnd.android.package-archive")

    fun openImage(entry: FileManagerEntry): Boolean = openFile(entry, entry.mimeType.ifBlank { "image/*" })

    fun openOtherFile(entry: FileManagerEntry): Boolean = openFile(entry, entry.mimeType)

    // False when no app handles the file's type.
    private fun openFile(entry: FileManagerEntry, mimeType: String): Boolean {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.file_manager_provider", File(entry.absolutePath))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            context.startActivity(intent)
            // Leaving for the viewer keeps the file manager open (MainActivity.onUserLeaveHint).
            AppState.markExternalFileManagerLaunch()
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}

/** Shares the files that the file manager opens in other apps. */
class FileManagerFileProvider : FileProvider()

// The local player plays the video files of a folder.
fun mediathekPlayableFileEntries(entries: List<FileManagerEntry>): List<FileManagerEntry> =
    entries.filter { it.type == FileManagerEntryType.VIDEO }
