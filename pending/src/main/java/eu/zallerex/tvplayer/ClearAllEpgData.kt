package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import java.io.File
import kotlin.io.deleteRecursively

private suspend fun clearAllEpgData(
    context: Context,
    reason: EpgStorage.FullClearReason
) {
        val directory = EpgStorage.epgDirectory(context)
        // Covers data, temporary, download and backup files for the combined, server and local
        // variants.
        listOf(
            "epg_programmes.dat",
            "epg_programmes_server.dat",
            "epg_programmes_local.dat",
            "epg_programmes.tmp",
            "epg_programmes_server.tmp",
            "epg_programmes_local.tmp",
            "epg_download.tmp.gz",
            "epg_download_server.tmp.gz",
            "epg_download_local.tmp.gz",
            "epg_programmes.dat.backup",
            "epg_programmes_server.dat.backup",
            "epg_programmes_local.dat.backup"
        ).forEach { fileName -> EpgStorage.deleteFileIfExists(File(directory, fileName)) }
        val activeDirectory = EpgStorage.activeChannelsDirectory(context)
        Log.w(
            "EpgStorageCheck",
            "Vollständiger EPG-Bestand wird ausdrücklich gelöscht: reason=$reason, path=${activeDirectory.absolutePath}"
        )
        // Each directory removal runs whatever the result of the previous one.
        activeDirectory.deleteRecursively()
        EpgStorage.temporaryChannelsDirectory(context).deleteRecursively()
        EpgStorage.backupChannelsDirectory(context).deleteRecursively()
        EpgStorage.sourceStagingDirectory(context, EpgStorage.EpgDataSource.SERVER).deleteRecursively()
        EpgStorage.sourceStagingDirectory(context, EpgStorage.EpgDataSource.LOCAL).deleteRecursively()
        // The EPG directory is removed only once nothing is left in it.
        if (directory.exists() && directory.listFiles().orEmpty().isEmpty()) directory.delete()
    }
