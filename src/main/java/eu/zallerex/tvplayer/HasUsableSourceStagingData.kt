package eu.zallerex.tvplayer

import java.io.File

/**
 * Only non-empty .journal or .xml files count; a missing directory gives false.
 */
internal suspend fun hasUsableSourceStagingData(stagingDirectory: File): Boolean =
    stagingDirectory.listFiles().orEmpty().any { file ->
        file.isFile &&
            file.length() > 0L &&
            (file.name.endsWith(".journal") || file.name.endsWith(".xml"))
    }
