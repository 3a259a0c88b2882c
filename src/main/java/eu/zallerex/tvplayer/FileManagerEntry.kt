/*
 * Describes one listed file or directory; the is-flags are all derived from type, so at most one
 * of them is true, and none is true when the type is OTHER.
 */
package eu.zallerex.tvplayer

data class FileManagerEntry(
    val absolutePath: String,
    val displayName: String,
    val type: FileManagerEntryType,
    val mimeType: String,
    val sizeBytes: Long,
    val lastModified: Long,
    // Set by FileManagerRepository for entries on shared or removable storage.
    val isExternalSd: Boolean = false,
) {
    val isDirectory: Boolean
        get() = type == FileManagerEntryType.DIRECTORY
    val isImage: Boolean
        get() = type == FileManagerEntryType.IMAGE
    val isVideo: Boolean
        get() = type == FileManagerEntryType.VIDEO
    val isApk: Boolean
        get() = type == FileManagerEntryType.APK
}
