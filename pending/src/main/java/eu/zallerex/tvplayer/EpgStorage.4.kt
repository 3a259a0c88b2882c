package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Stores programme data per source and rebuilds the active data set; all writes are
// serialised through one lock.
object EpgStorage {
    private val writeMutex = Mutex()

    enum class EpgDataSource {
        SERVER,
        LOCAL
    }

    suspend fun replaceSourceData(
        context: Context,
        source: EpgDataSource,
        channelPrograms: List<EpgChannelPrograms>,
        onProgress: (Int) -> Unit
    ) {
        // The lock is held across write, commit and rebuild, so a clear cannot run between
        // committing the file and rebuilding the active data.
        writeMutex.withLock {
            val temporaryFile = prepareTemporaryDataFile(context, source)
            // Writing covers 0..70 %, rebuilding the active data 70..100 %.
            writeTemporaryData(temporaryFile, channelPrograms) { progress ->
                onProgress((progress * 70 / 100).coerceIn(0, 70))
            }

            val targetFile = sourceDataFile(context, source)
            // The target file is only replaced after the temporary file has been completely
            // written, so a failure while writing leaves the previous source data in place.
            commitDataFile(temporaryFile, targetFile)
            // Rebuild progress is mapped into 70..100, e.g. 50 becomes 15 + 70 = 85.
            rebuildActiveData(context, onProgress = { progress ->
                onProgress((progress * 30 / 100).coerceIn(0, 30) + 70)
            })
            // Reported separately so callers always end at 100, whatever the rebuild last
            // reported.
            onProgress(100)
        }
    }

    suspend fun clearSourceData(context: Context, source: EpgDataSource) {
        writeMutex.withLock {
            val removedFile = sourceDataFile(context, source)
            withContext(Dispatchers.IO) {
                removedFile.delete()
            }

            // With exactly two sources, the remaining one is always the other.
            val remainingSource = when (source) {
                EpgDataSource.SERVER -> EpgDataSource.LOCAL
                EpgDataSource.LOCAL -> EpgDataSource.SERVER
            }
            val remainingFile = sourceDataFile(context, remainingSource)
            val remainingSourceAvailable = withContext(Dispatchers.IO) {
                remainingFile.exists()
            }
            // Without another source the currently active data is kept as it is.
            if (!remainingSourceAvailable) {
                Log.w(
                    "EpgStorageCheck",
                    "Quelle wurde entfernt, aktiver EPG-Bestand bleibt erhalten: " +
                        "removedSource=$source, removedPath=${removedFile.absolutePath}, " +
                        "remainingSourcePath=${remainingFile.absolutePath}, remainingSourceAvailable=false"
                )
                return@withLock
            }

            // The rebuild runs without progress reporting.
            rebuildActiveData(context)
        }
    }

    private suspend fun rebuildActiveData(
        context: Context,
        resumeSavedIptvChannelIds: Set<String> = emptySet(),
        onIptvChannelSaved: suspend (String) -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ) {
        withContext(EpgProcessingDispatcher.dispatcher) {
            rebuildActiveDataBody(context, resumeSavedIptvChannelIds, onIptvChannelSaved, onProgress)
        }
    }

    suspend fun resumeActiveDataRebuild(
        context: Context,
        resumeSavedIptvChannelIds: Set<String> = emptySet(),
        onIptvChannelSaved: suspend (String) -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ) {
        rebuildActiveData(
            context = context,
            resumeSavedIptvChannelIds = resumeSavedIptvChannelIds,
            onIptvChannelSaved = onIptvChannelSaved,
            onProgress = onProgress
        )
    }
}
