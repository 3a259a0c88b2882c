package eu.zallerex.tvplayer

import java.io.File

/**
 * Reads the legacy data file without passing a target file.
 */
private suspend fun readLegacyData(file: File): List<EpgChannelPrograms> =
    EpgStorage.readDataFile(file, targetFile = null)
