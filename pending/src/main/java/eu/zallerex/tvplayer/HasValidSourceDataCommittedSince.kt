package eu.zallerex.tvplayer

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gültig ist nur eine Quelldatei, die (mit 2 s Toleranz) nicht vor dem Prüfzeitpunkt geschrieben
 * wurde und die Prüfung besteht.
 */
internal suspend fun EpgStorage.hasValidSourceDataCommittedSince(
    context: Context,
    source: EpgStorage.EpgDataSource,
    checkpointEpochMillis: Long
): Boolean = withContext(Dispatchers.IO) {
    val dataFile = EpgStorage.sourceDataFile(context, source)
    dataFile.isFile && dataFile.length() > 0L &&
        dataFile.lastModified() + 2_000L >= checkpointEpochMillis.coerceAtLeast(0L) &&
        runCatching { EpgStorage.validateDataFile(dataFile) }.isSuccess
}
