package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object EpgStorage {
    enum class EpgDataSource { SERVER, LOCAL }

    private val writeMutex = Mutex()

    /**
     * Ersetzt die Quelldaten aus Per-Sender-Staging-Dateien.
     * Staging-Daten bleiben bis zum erfolgreichen Abschluss erhalten.
     */
    suspend fun replaceSourceDataFromStaging(
        context: Context,
        source: EpgDataSource,
        stagingDirectory: File,
        resumeSavedIptvChannelIds: Set<String>,
        onIptvChannelSaved: suspend (String) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        // The mutex keeps two replacements from writing and committing data files at the same
        // time.
        writeMutex.withLock {
            finalizeStagingJournals(stagingDirectory)
            val stagedFiles = withContext(Dispatchers.IO) {
                collectStagedFiles(stagingDirectory)
            }
            // Throwing here leaves the current source data file untouched.
            if (stagedFiles.isEmpty()) {
                throw IOException("Keine verwendbaren senderweisen EPG-Daten gefunden.")
            }
            val temporaryFile = prepareTemporaryDataFile(context, source)
            withContext(Dispatchers.IO) {
                writeStagedChannels(
                    temporaryFile = temporaryFile,
                    stagedFiles = stagedFiles,
                    onProgress = onProgress
                )
            }
            // The target is replaced only after all staged channels have been written.
            commitDataFile(temporaryFile, sourceDataFile(context, source))
            rebuildActiveData(
                context = context,
                resumeSavedIptvChannelIds = resumeSavedIptvChannelIds,
                onIptvChannelSaved = onIptvChannelSaved
            ) { rebuildProgress ->
                // Rebuild progress occupies the range 55..100
                val mapped = (rebuildProgress * 45 / 100).coerceIn(0, 45) + 55
                // For example, a rebuild progress of 50 maps to 50 * 45 / 100 = 22, plus 55,
                // giving 77.
                onProgress(mapped)
            }
            onProgress(100)
            withContext(Dispatchers.IO) {
                // Any exception above skips this cleanup.
                clearStagingDirectory(stagingDirectory)
            }
        }
    }

}
