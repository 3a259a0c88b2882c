package eu.zallerex.tvplayer

import java.io.File

/**
 * Removal goes through EpgStorage.deleteFileIfExists, and no result is returned.
 */
private fun deleteLegacyActiveFile(legacyActiveFile: File) {
    EpgStorage.deleteFileIfExists(legacyActiveFile)
}
