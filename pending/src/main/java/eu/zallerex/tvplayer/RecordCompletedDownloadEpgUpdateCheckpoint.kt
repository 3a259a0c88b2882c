package eu.zallerex.tvplayer

import java.io.File

/**
 * Marks the archive for sourceIndex as fully downloaded. Per-source progress is reset and any
 * extracted entry for that index is removed, so processing and extraction restart from this
 * archive.
 */
internal fun EpgUpdateCheckpoint.recordCompletedDownload(
    archiveFile: File,
    sourceUrl: String,
    downloadedAtEpochMillis: Long,
    baseState: EpgUpdateCheckpoint.State,
    sourceIndex: Int,
    sourceCount: Int,
): EpgUpdateCheckpoint.State {
    // Throws IllegalArgumentException when the archive is missing or empty.
    require(archiveFile.isFile && archiveFile.length() > 0L) {
        "Das vollständig heruntergeladene EPG-Archiv fehlt."
    }
    val archive = EpgUpdateCheckpoint.ArchiveState(
        sourceUrl = sourceUrl.trim(),
        downloadedAtEpochMillis = downloadedAtEpochMillis,
        byteCount = archiveFile.length(),
        sha256 = EpgUpdateCheckpoint.sha256(archiveFile),
        downloadComplete = true,
    )
    return baseState.copy(
        phase = EpgUpdateCheckpoint.Phase.DOWNLOADED,
        sourceIndex = sourceIndex.coerceAtLeast(0),
        sourceCount = sourceCount.coerceAtLeast(1),
        completedEpgChannelIds = emptySet(),
        savedIptvChannelIds = emptySet(),
        processedProgrammeCount = 0L,
        programmeProgressPercent = 0,
        archives = baseState.archives + (sourceIndex to archive),
        extractedFiles = baseState.extractedFiles - sourceIndex,
        checkpointUpdatedAtEpochMillis = System.currentTimeMillis(),
    )
}
