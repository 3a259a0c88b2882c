package eu.zallerex.tvplayer

import java.io.File

/**
 * A missing or unreadable directory yields an empty list.
 */
internal fun stagedFiles(stagingDirectory: File): List<File> = stagingDirectory
    .listFiles { file -> file.isFile && file.name.endsWith(".xml") && file.length() > 0L }
    .orEmpty()
    .sortedWith(FileNameComparator)
