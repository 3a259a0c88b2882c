/*
 * Returns a temporary .gz path in the EPG directory, named per data source.
 */
package eu.zallerex.tvplayer

import android.content.Context
import java.io.File

internal fun prepareTemporaryGzipFile(
    context: Context,
    source: EpgStorage.EpgDataSource?
): File {
    val directory = EpgStorage.requireEpgDirectory(context)
    val fileName = when (source) {
        EpgStorage.EpgDataSource.SERVER -> "epg_download_server.tmp.gz"
        EpgStorage.EpgDataSource.LOCAL -> "epg_download_local.tmp.gz"
        null -> "epg_download.tmp.gz"
    }
    // Any leftover file at that path is deleted before the File is returned.
    return File(directory, fileName).also(EpgStorage::deleteFileIfExists)
}
