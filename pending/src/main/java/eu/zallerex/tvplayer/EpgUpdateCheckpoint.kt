package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object EpgUpdateCheckpoint {
    private const val DIRECTORY_NAME = "epg_jobs"

    enum class Phase {
        PREPARING,
        DOWNLOADED,
        EXTRACTED,
        PARSING,
        SAVING,
        COMPLETE
    }

    data class ArchiveState(
        val sourceUrl: String,
        val downloadedAtEpochMillis: Long,
        val byteCount: Long,
        val sha256: String,
        val downloadComplete: Boolean
    )

    data class ExtractedState(
        val sourceIndex: Int,
        val archiveSha256: String,
        val extractedAtEpochMillis: Long,
        val byteCount: Long,
        val sha256: String,
        val extractionComplete: Boolean
    )

    data class State(
        val fingerprint: String,
        val phase: Phase,
        val sourceIndex: Int,
        val sourceCount: Int,
        val completedEpgChannelIds: Set<String>,
        val savedIptvChannelIds: Set<String> = emptySet(),
        val processedProgrammeCount: Long = 0L,
        val programmeProgressPercent: Int = 0,
        val archives: Map<Int, ArchiveState> = emptyMap(),
        val extractedFiles: Map<Int, ExtractedState> = emptyMap(),
        val checkpointUpdatedAtEpochMillis: Long = System.currentTimeMillis()
    )

    /**
     * Joining with a NUL separator keeps ["ab", "c"] and ["a", "bc"] apart, so they hash
     * differently; the result is 64 lowercase hex characters.
     */
    fun fingerprint(values: List<String>): String = MessageDigest.getInstance("SHA-256")
        .digest(values.joinToString(separator = "\u0000").toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

    fun archiveFile(context: Context, source: EpgStorage.EpgDataSource, sourceIndex: Int): File =
        File(directory(context), "${source.name.lowercase(Locale.ROOT)}_$sourceIndex.xmltv.gz")

    fun extractedFile(context: Context, source: EpgStorage.EpgDataSource, sourceIndex: Int): File =
        File(directory(context), "${source.name.lowercase(Locale.ROOT)}_$sourceIndex.xmltv")

    /**
     * File reads block, so they run on the IO dispatcher rather than the caller's thread.
     */
    suspend fun load(context: Context, source: EpgStorage.EpgDataSource): State? = withContext(Dispatchers.IO) {
        loadCheckpoint(context, source)
    }

    suspend fun save(context: Context, source: EpgStorage.EpgDataSource, state: State): Boolean =
        withContext(Dispatchers.IO) {
            saveCheckpoint(context, source, state)
        }

    suspend fun recordCompletedDownload(
        context: Context,
        source: EpgStorage.EpgDataSource,
        baseState: State?,
        sourceIndex: Int,
        sourceUrl: String,
        sourceCount: Int,
        archiveFile: File,
        downloadedAtEpochMillis: Long = System.currentTimeMillis()
    ): State = withContext(Dispatchers.IO) {
        recordDownload(archiveFile, sourceUrl, downloadedAtEpochMillis, baseState, sourceIndex, sourceCount)
    }

    suspend fun extractArchiveToPersistentXml(
        context: Context,
        source: EpgStorage.EpgDataSource,
        baseState: State?,
        sourceIndex: Int,
        archiveFile: File,
        onProgress: (Int) -> Unit = {}
    ): State? = withContext(Dispatchers.IO) {
        extractArchive(archiveFile, baseState, sourceIndex, context, source, onProgress)
    }

    suspend fun isExtractedFileReusable(
        context: Context,
        source: EpgStorage.EpgDataSource,
        state: State?,
        sourceIndex: Int,
        archiveReusable: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        isExtractedReusable(archiveReusable, state, sourceIndex, context, source)
    }

    suspend fun isArchiveReusable(
        context: Context,
        source: EpgStorage.EpgDataSource,
        state: State?,
        sourceIndex: Int,
        expectedSourceUrl: String,
        maximumAgeMillis: Long,
        currentTimeEpochMillis: Long = System.currentTimeMillis()
    ): Boolean = withContext(Dispatchers.IO) {
        checkArchiveReusable(
            state,
            sourceIndex,
            expectedSourceUrl,
            currentTimeEpochMillis,
            maximumAgeMillis,
            context,
            source
        )
    }

    suspend fun clear(context: Context, source: EpgStorage.EpgDataSource) {
        withContext(Dispatchers.IO) {
            clearCheckpoint(context, source)
        }
    }

    // Streams the file in 64 KiB chunks and returns the lowercase hex SHA-256 digest.
    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = stream.read(buffer)
                // read returns -1 at end of stream; it cannot return 0 here because the buffer is
                // never empty.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" pads each byte to two digits and prints negative bytes unsigned, so -1 becomes
        // "ff".
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    internal fun directory(context: Context): File =
        File(context.applicationContext.filesDir, DIRECTORY_NAME)

    internal fun stateFile(context: Context, source: EpgStorage.EpgDataSource): File =
        File(directory(context), "${source.name.lowercase(Locale.ROOT)}_state.json")
}
