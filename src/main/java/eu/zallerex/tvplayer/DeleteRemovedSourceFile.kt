/*
 * Deletes the given file through EpgStorage.deleteFileIfExists, suspending until that call
 * returns.
 */
package eu.zallerex.tvplayer

import java.io.File

private suspend fun deleteRemovedSourceFile(removedSourceFile: File) {
        EpgStorage.deleteFileIfExists(removedSourceFile)
    }
