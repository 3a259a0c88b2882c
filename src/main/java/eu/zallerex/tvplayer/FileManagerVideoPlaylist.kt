/*
 * Pairs a list of file entries with the index where playback starts.
 */
package eu.zallerex.tvplayer

data class FileManagerVideoPlaylist(
    val entries: List<FileManagerEntry>,
    val startIndex: Int
)
