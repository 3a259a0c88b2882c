package eu.zallerex.tvplayer

/**
 * Saves the root, list position and focus for one directory; lastFocusedPath is null when no entry
 * had focus.
 */
data class FileManagerDirectorySnapshot(
    val root: FileManagerStorageRoot,
    val path: String,
    val lastFocusedPath: String?,
    val listIndex: Int,
    val listOffset: Int,
)
