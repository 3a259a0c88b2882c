/*
 * Describes one storage location; both byte counts default to zero when omitted.
 */
package eu.zallerex.tvplayer

data class FileManagerStorageRoot(
    val id: String,
    val displayName: String,
    val absolutePath: String,
    val type: FileManagerStorageType,
    val availableBytes: Long = 0L,
    val totalBytes: Long = 0L
)
