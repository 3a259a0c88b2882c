package eu.zallerex.tvplayer

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EpgStorage.hasValidSourceData(
    context: Context,
    source: EpgStorage.EpgDataSource
): Boolean = withContext(Dispatchers.IO) {
    val dataFile = EpgStorage.sourceDataFile(context, source)
    // Missing or empty files are rejected before the costlier validation. Any exception from
    // validation counts as invalid.
    dataFile.isFile &&
        dataFile.length() > 0L &&
        runCatching { EpgStorage.validateDataFile(dataFile) }.isSuccess
}
