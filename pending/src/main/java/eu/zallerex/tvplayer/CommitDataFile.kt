package eu.zallerex.tvplayer

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/** Ersetzt die Zieldatei erst, nachdem die temporäre Datei geprüft wurde. */
internal suspend fun commitDataFile(temporaryFile: File, targetFile: File) {
    // Validating first means a bad temporary file never touches the current target.
    EpgStorage.validateDataFile(temporaryFile)

    // Eine vorhandene Zieldatei wird vor dem Ersetzen gesichert.
    val backupFile = File(targetFile.parentFile, "${targetFile.name}.backup")
    EpgStorage.deleteFileIfExists(backupFile)
    val hadExistingTarget = targetFile.isFile
    // If this rename fails, nothing has moved yet, so aborting leaves the target intact.
    if (hadExistingTarget && !targetFile.renameTo(backupFile)) {
        throw IOException("Die vorhandenen EPG-Daten konnten nicht gesichert werden.")
    }

    try {
        if (!temporaryFile.renameTo(targetFile)) {
            // Ist Umbenennen nicht möglich, wird kopiert und die temporäre Datei entfernt.
            temporaryFile.copyTo(target = targetFile, overwrite = true)
            EpgStorage.deleteFileIfExists(temporaryFile)
        }

        // The final file is checked again; on failure the backup is restored before rethrowing.
        EpgStorage.validateDataFile(targetFile)
        EpgStorage.deleteFileIfExists(backupFile)
    } catch (cancellation: CancellationException) {
        EpgStorage.restoreBackup(targetFile, backupFile, hadExistingTarget)
        throw cancellation
    } catch (storageError: Exception) {
        EpgStorage.restoreBackup(targetFile, backupFile, hadExistingTarget)
        throw storageError
    }
}
