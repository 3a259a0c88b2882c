package eu.zallerex.tvplayer

/**
 * Saves the list position and focus for one directory; focusedEntryPath is null when no entry had
 * focus.
 */
data class FileManagerDirectorySnapshot(
    val directoryPath: String,
    val focusedEntryPath: String?,
    val firstVisibleItemIndex: Int,
    val firstVisibleItemScrollOffset: Int,
)
