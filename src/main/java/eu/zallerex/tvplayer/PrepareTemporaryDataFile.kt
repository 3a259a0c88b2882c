/*
 * Returns a temporary file for EPG programme data in the EPG directory, working on the IO
 * dispatcher, with a separate name for each source and one for a null source.
 */
package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EpgStorage.prepareTemporaryDataFile(
    context: Context,
    source: EpgStorage.EpgDataSource?
): File = withContext(Dispatchers.IO) {
    val directory = EpgStorage.requireEpgDirectory(context)
    val name = when (source) {
        null -> "epg_programmes.tmp"
        EpgStorage.EpgDataSource.SERVER -> "epg_programmes_server.tmp"
        EpgStorage.EpgDataSource.LOCAL -> "epg_programmes_local.tmp"
    }
    val temporaryFile = File(directory, name)
    // Any leftover file from an earlier run is removed, so the caller starts empty; the file
    // itself is not created here.
    EpgStorage.deleteFileIfExists(temporaryFile)
    temporaryFile
}
