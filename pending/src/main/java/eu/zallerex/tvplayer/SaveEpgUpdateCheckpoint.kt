package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The result is the backup deletion result, so it is also false on a first save when no earlier
 * file existed. I/O failures are thrown.
 */
internal fun EpgUpdateCheckpoint.save(
    context: Context,
    source: EpgStorage.EpgDataSource,
    state: EpgUpdateCheckpoint.State,
): Boolean {
    val file = EpgUpdateCheckpoint.stateFile(context, source)
    file.parentFile?.mkdirs()
    val temporaryFile = File(file.parentFile, "${file.name}.tmp")
    val archivesJson = JSONObject()
    // Sorting by source index keeps the written key order stable.
    for ((sourceIndex, archive) in state.archives.toSortedMap()) {
        archivesJson.put(
            sourceIndex.toString(),
            JSONObject()
                .put("source_url", archive.sourceUrl)
                .put("downloaded_at_epoch_millis", archive.downloadedAtEpochMillis)
                .put("byte_count", archive.byteCount)
                .put("sha256", archive.sha256)
                .put("download_complete", archive.downloadComplete),
        )
    }
    val extractedJson = JSONObject()
    for ((sourceIndex, extracted) in state.extractedFiles.toSortedMap()) {
        extractedJson.put(
            sourceIndex.toString(),
            JSONObject()
                .put("archive_sha256", extracted.archiveSha256)
                .put("extracted_at_epoch_millis", extracted.extractedAtEpochMillis)
                .put("byte_count", extracted.byteCount)
                .put("sha256", extracted.sha256)
                .put("extraction_complete", extracted.extractionComplete),
        )
    }
    val json = JSONObject()
        .put("fingerprint", state.fingerprint)
        .put("phase", state.phase.name)
        .put("source_index", state.sourceIndex)
        .put("source_count", state.sourceCount)
        .put("completed_epg_ids", JSONArray().apply { state.completedEpgChannelIds.forEach(::put) })
        .put(
            "saved_iptv_channel_ids",
            JSONArray().apply { state.savedIptvChannelIds.forEach(::put) },
        )
        .put("processed_programme_count", state.processedProgrammeCount.coerceAtLeast(0L))
        .put("programme_progress_percent", state.programmeProgressPercent.coerceIn(0, 99))
        .put("archives", archivesJson)
        .put("extracted_files", extractedJson)
        .put("checkpoint_updated_at_epoch_millis", System.currentTimeMillis())
    // Write to a temporary file first and keep the old state as backup until the swap succeeded.
    temporaryFile.writeText(json.toString(), Charsets.UTF_8)
    val backupFile = File(file.parentFile, "${file.name}.bak")
    // Clears any stale backup first so the rename below has a free target.
    backupFile.delete()
    // Copying is the fallback when the rename fails, so a backup of the previous state exists
    // before the swap.
    if (file.isFile && !file.renameTo(backupFile)) {
        file.copyTo(backupFile, overwrite = true)
    }
    return try {
        if (!temporaryFile.renameTo(file)) {
            temporaryFile.copyTo(file, overwrite = true)
            temporaryFile.delete()
        }
        backupFile.delete()
    } catch (error: Exception) {
        // If the swap failed and the primary file is gone, the backup is put back before
        // rethrowing. Load also reads the backup when the primary is missing.
        if (!file.isFile && backupFile.isFile) backupFile.copyTo(file, overwrite = true)
        throw error
    }
}
