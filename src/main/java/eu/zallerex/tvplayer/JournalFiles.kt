/*
 * Finds the non-empty ".journal" files in a directory, sorted by name.
 */
package eu.zallerex.tvplayer

import java.io.File

/**
 * Returns an empty list if the directory can't be listed.
 */
internal suspend fun journalFiles(stagingDirectory: File): List<File> =
    stagingDirectory.listFiles { file ->
        file.isFile && file.name.endsWith(".journal") && file.length() > 0L
    }.orEmpty().sortedBy(File::getName)
