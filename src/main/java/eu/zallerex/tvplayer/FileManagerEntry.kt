package eu.zallerex.tvplayer

data class FileManagerEntry(
    val absolutePath: String,
    val displayName: String,
    val type: FileManagerEntryType,
    val mimeType: String,
    val sizeBytes: Long,
    val lastModified: Long,
) {
    /**
     * Computed from type, so it always agrees with the entry's category.
     */
    val isDirectory: Boolean
        get() = type == FileManagerEntryType.DIRECTORY
}
