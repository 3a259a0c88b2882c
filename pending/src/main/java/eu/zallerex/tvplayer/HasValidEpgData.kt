package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prüft, ob die aktive EPG-Datenbasis auf dem Gerät vorliegt.
 *
 * Gültig ist sie, wenn mindestens eine nicht leere Kanaldatei vorhanden ist und die erste davon
 * die Prüfung besteht. Der Hauptindex wird ebenfalls geprüft, fließt aber nur in die
 * Diagnoseausgabe ein.
 *
 * Die Diagnoseinformation gibt den Prüfpfad, die Anzahl relevanter Dateien sowie den Fehler aus.
 */
internal suspend fun EpgStorage.hasValidEpgData(context: Context): Boolean = withContext(Dispatchers.IO) {
    val dataFile = EpgStorage.activeChannelIndexFile(context)
    val activeDirectory = EpgStorage.activeChannelsDirectory(context)
    // listFiles() returns null when the directory is missing or unreadable. orEmpty() turns that
    // into no files, so the check ends as false instead of throwing.
    val listDirectories = activeDirectory.listFiles().orEmpty()
        .filter(File::isDirectory)
    val channelDirectories = listDirectories
        .map { listDirectory -> File(listDirectory, "channels") }
        .filter(File::isDirectory)
    val channelFiles = channelDirectories
        .flatMap { channelDirectory ->
            channelDirectory.listFiles { file ->
                file.isFile && file.name.endsWith(".xml")
            }?.toList().orEmpty()
        }
    val nonEmptyChannelFiles = channelFiles.filter { file -> file.length() > 0L }
    val dataExists = activeDirectory.isDirectory
        && channelDirectories.isNotEmpty()
        && nonEmptyChannelFiles.isNotEmpty()
    var indexValid = false
    var firstChannelFileValid = false
    var validationError: String? = null

    try {
        // If index validation throws here, the channel-file check below is skipped and
        // firstChannelFileValid stays false. A non-empty but corrupt index therefore makes the
        // result false.
        if (dataFile.isFile && dataFile.length() > 0L) {
            EpgStorage.validateDataFile(dataFile)
            indexValid = true
        }
        // Only the first non-empty channel file is validated. The flag is true only if such a file
        // exists and its validation did not throw.
        firstChannelFileValid = nonEmptyChannelFiles.firstOrNull()
            ?.also { file -> EpgStorage.validateStoredChannelFile(file) } != null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A blank message falls back to the exception class name, so the log always names a cause.
        validationError = error.message?.trim().orEmpty()
            .ifEmpty { error::class.java.simpleName }
    }

    val valid = dataExists && firstChannelFileValid
    Log.d(
        "EpgStorageCheck",
        buildString {
            append("activePath=")
            append(activeDirectory.absolutePath)
            append(", listsDirectoryExists=")
            append(activeDirectory.isDirectory)
            append(", listDirectoryCount=")
            append(listDirectories.size)
            append(", channelDirectoryCount=")
            append(channelDirectories.size)
            append(", channelFileCount=")
            append(channelFiles.size)
            append(", nonEmptyChannelFileCount=")
            append(nonEmptyChannelFiles.size)
            append(", firstChannelFileValid=")
            append(firstChannelFileValid)
            append(", indexPath=")
            append(dataFile.absolutePath)
            append(", indexExists=")
            append(dataFile.isFile)
            append(", indexSizeBytes=")
            append(if (dataFile.isFile) dataFile.length() else 0L)
            append(", indexValid=")
            append(indexValid)
            append(", valid=")
            append(valid)
            if (validationError != null) {
                append(", error=")
                append(validationError)
            }
        }
    )

    valid
}
