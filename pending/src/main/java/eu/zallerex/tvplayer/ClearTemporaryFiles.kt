package eu.zallerex.tvplayer

import android.content.Context
import java.io.File

/**
 * Löscht temporäre Dateien von abgebrochenen Updates inklusive der Arbeitsverzeichnisse ohne Checkpoint.
 *
 * Staging-Arbeitsverzeichnisse mit zugehörigem Checkpoint bleiben erhalten.
 */
internal suspend fun clearTemporaryFiles(context: Context) {
    val epgDirectory = EpgStorage.epgDirectory(context)

    listOf(
        "epg_download.tmp.gz",
        "epg_download_server.tmp.gz",
        "epg_download_local.tmp.gz",
        "epg_programmes.tmp",
        "epg_programmes_server.tmp",
        "epg_programmes_local.tmp"
    ).forEach { name ->
        EpgStorage.deleteFileIfExists(File(epgDirectory, name))
    }

    // Channel files are removed regardless of any checkpoint.
    EpgStorage.temporaryChannelsDirectory(context).deleteRecursively()

    // Staging directories are kept only when their source has a saved checkpoint; otherwise they
    // are deleted with all contents.
    EpgStorage.EpgDataSource.values().forEach { dataSource ->
        val checkpoint = EpgUpdateCheckpoint.load(context, dataSource)
        if (checkpoint == null) {
            EpgStorage.sourceStagingDirectory(context, dataSource).deleteRecursively()
        }
    }
}
