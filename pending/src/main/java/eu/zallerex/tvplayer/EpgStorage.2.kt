package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

// Staging journal handling, finalizing staged channel files, and the public
// entry points that check and stage source EPG data.
object EpgStorage {
    private const val MAX_COMPRESSED_RECORD_BYTES = 64_000_000
    private const val JOURNAL_VERSION = 1
    private const val MAX_CHANNEL_DISPLAY_NAMES = 256

    enum class EpgDataSource {
        SERVER, LOCAL
    }

    internal suspend fun appendProgrammesToStagingJournal(
        journalFile: File,
        channelId: String,
        displayNames: Set<String>,
        programmes: List<EpgProgramme>
    ) {
        // An empty list returns without opening or creating the journal.
        if (programmes.isEmpty()) return

        withContext(Dispatchers.IO) {
            appendProgrammesToStagingJournalBlock(
                journalFile,
                channelId,
                programmes,
                displayNames
            )
        }
    }

    internal fun repairStagingJournalAndValidateHeader(journalFile: File, expectedChannelId: String) {
        RandomAccessFile(journalFile, "rw").use { file ->
            if (file.readInt() != 0x45504A31) throw IOException("Das EPG-Staging-Journal besitzt eine ungültige Kennung.")
            if (file.readInt() != JOURNAL_VERSION) throw IOException("Das EPG-Staging-Journal besitzt eine nicht unterstützte Version.")
            // The header is read in a fixed order: tag, version, channel id, alias count, then the
            // aliases, which are skipped so the pointer lands on the first record.
            if (readString(file) != expectedChannelId) throw IOException("Das EPG-Staging-Journal gehört zu einem anderen Sender.")
            val count = file.readInt()
            if (count !in 0..MAX_CHANNEL_DISPLAY_NAMES) throw IOException("Das EPG-Staging-Journal enthält eine ungültige Aliasanzahl.")
            repeat(count) { readString(file) }
            // Truncate the journal at the first incomplete or invalid record
            while (file.filePointer < file.length()) {
                val recordStart = file.filePointer
                if (file.length() - recordStart < Int.SIZE_BYTES) {
                    file.setLength(recordStart)
                    break
                }
                val size = file.readInt()
                // A size of zero or above the limit means a torn or corrupt length prefix, so
                // everything from this record on is dropped.
                if (size !in 1..MAX_COMPRESSED_RECORD_BYTES) {
                    file.setLength(recordStart)
                    break
                }
                // For example, in a 100-byte file, a record at offset 90 with size 50 ends at 144,
                // which is past the end, so the file is cut back to 90.
                val recordEnd = file.filePointer + size
                if (recordEnd > file.length()) {
                    file.setLength(recordStart)
                    break
                }
                file.seek(recordEnd)
            }
        }
    }

    private suspend fun finalizeStagingJournals(stagingDirectory: File) {
        val journalFiles = withContext(Dispatchers.IO) { journalFiles(stagingDirectory) }
        journalFiles.forEachIndexed { index, journalFile ->
            coroutineContext.ensureActive()
            val channelPrograms = readStagingJournal(journalFile)
            val targetFile = File(
                stagingDirectory,
                journalFile.name.removeSuffix(".journal")
            )
            val tempFile = File(stagingDirectory, "${targetFile.name}.tmp")
            writeSingleStagedChannelFile(tempFile, channelPrograms)
            // The journal is deleted only after the commit. If the process is interrupted earlier,
            // the journal survives and can be finalized again.
            commitDataFile(tempFile, targetFile)
            deleteFileIfExists(journalFile)
            // Cooperative yield to allow other coroutines to run
            if (index % 16 == 0) EpgProcessingDispatcher.cooperate()
        }
    }

    private suspend fun readStagingJournal(journalFile: File): EpgChannelPrograms = withContext(Dispatchers.IO) {
        readStagingJournalBlock(journalFile)
    }

    private suspend fun writeSingleStagedChannelFile(tempFile: File, channelPrograms: EpgChannelPrograms) =
        withContext(Dispatchers.IO) {
            writeSingleStagedChannelFileBlock(tempFile, channelPrograms)
        }

    /**
     * The match index is rebuilt from the channel list on every call.
     */
    suspend fun stageSourceChannel(stagingDirectory: File, iptvChannels: List<IptvChannel>, channelPrograms: EpgChannelPrograms) = stageSourceChannel(stagingDirectory, buildIptvChannelMatchIndex(iptvChannels), channelPrograms)

    suspend fun hasUsableSourceStagingData(stagingDirectory: File): Boolean = withContext(Dispatchers.IO) {
        hasUsableSourceStagingDataBlock(stagingDirectory)
    }

    suspend fun hasValidSourceData(context: Context, source: EpgDataSource): Boolean = withContext(Dispatchers.IO) {
        hasValidSourceDataBlock(context, source)
    }

    suspend fun hasValidSourceDataCommittedSince(
        context: Context,
        source: EpgDataSource,
        checkpointEpochMillis: Long
    ): Boolean = withContext(Dispatchers.IO) {
        hasValidSourceDataCommittedSinceBlock(context, source, checkpointEpochMillis)
    }

}
