/*
 * Swaps a freshly built EPG directory into the active location. The current active directory is
 * first moved aside as a backup, after clearing any stale backup. The new data is then installed
 * and validated, and the backup is discarded. On any failure the backup is moved back and the
 * error is rethrown.
 */
package eu.zallerex.tvplayer

import java.io.File
import java.io.IOException

@Throws(Exception::class)
internal fun rebuildActiveDataSwap(
    backupDirectory: File,
    activeDirectory: File,
    temporaryDirectory: File,
): Boolean {
    backupDirectory.deleteRecursively()
    val hadActiveStations = activeDirectory.exists()
    if (hadActiveStations && !activeDirectory.renameTo(backupDirectory)) {
        throw IOException("Das vorhandene EPG-Senderverzeichnis konnte nicht gesichert werden.")
    }
    // The result is whether the backup deletion succeeded, not whether the swap did; it is true
    // when no active directory existed.
    val backupRemoved = try {
        // Renaming can fail, for example across file systems, so the code falls back to copying
        // and then deleting.
        if (!temporaryDirectory.renameTo(activeDirectory)) {
            temporaryDirectory.copyRecursively(activeDirectory, overwrite = true)
            temporaryDirectory.deleteRecursively()
        }
        EpgStorage.validateDataFile(File(activeDirectory, "channel_index.dat"))
        backupDirectory.deleteRecursively()
    } catch (error: Exception) {
        // Restore the previous directory when the new data could not be activated.
        activeDirectory.deleteRecursively()
        if (backupDirectory.exists()) {
            backupDirectory.renameTo(activeDirectory)
        }
        throw error
    }
    return backupRemoved
}
