package eu.zallerex.tvplayer

import java.io.File
import java.io.FilterInputStream
import java.io.InputStream

object EpgStorage {

    // Counts the bytes read or skipped through the wrapped stream; mark/reset is disabled so the count stays exact.
    private class CountingInputStream(input: InputStream) : FilterInputStream(input) {
        var byteCount: Long = 0L
            private set

        override fun read(): Int {
            val read = super.read()
            // A -1 result means end of stream, so only a real byte adds one.
            if (read >= 0) {
                byteCount += 1L
            }
            return read
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val read = super.read(buffer, offset, length)
            // End of stream returns -1 and a zero-length request can return 0, so only bytes
            // actually delivered are added.
            if (read > 0) {
                byteCount += read.toLong()
            }
            return read
        }

        override fun skip(byteCountToSkip: Long): Long {
            // skip may pass over fewer bytes than requested, so the returned amount is counted,
            // not the request.
            val skip = super.skip(byteCountToSkip)
            if (skip > 0L) {
                byteCount += skip
            }
            return skip
        }

        override fun markSupported(): Boolean = false
    }

    enum class EpgDataSource {
        SERVER,
        LOCAL
    }

    enum class FullClearReason {
        USER_DISCONNECT,
        INVALID_USER,
        FULL_APP_DATA_RESET,
        APP_UPDATE_STORAGE,
        SERVER_EPG_REMOVED,
    }

    private data class IndexedSourceChannel(
        val epgChannelId: String,
        val displayNames: Set<String>,
        val programmeDataOffset: Long,
        val programmeCount: Int,
    )

    private class IndexedSourceChannelLookup(
        val exactDisplayName: Map<String, Int>,
        val normalizedDisplayName: Map<String, Int>,
        val exactChannelId: Map<String, Int>,
        val normalizedChannelId: Map<String, Int>,
    )

    /**
     * lookup is built from channels by default, so it matches the list given at construction
     * unless one is passed separately.
     */
    private data class IndexedSourceFile(
        val file: File,
        val channels: List<IndexedSourceChannel>,
        val lookup: IndexedSourceChannelLookup = buildIndexedSourceChannelLookup(channels),
    )

    class IptvChannelMatchIndex(
        internal val exactChannelsByValue: Map<String, List<IptvChannel>>,
        internal val channelsByLookupKey: Map<String, List<IptvChannel>>,
    )

    data class ProgrammeWindow(
        val currentProgramme: EpgProgramme?,
        val upcomingProgrammes: List<EpgProgramme>,
    ) {
        /**
         * Empty only when there is neither a current programme nor any upcoming one.
         */
        val isEmpty: Boolean
            get() = currentProgramme == null && upcomingProgrammes.isEmpty()
    }

    private data class StoredChannelMetadata(
        val channelId: String,
        val channelName: String,
        val epgChannelId: String,
        val displayNames: Set<String>,
    )

}
