package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when neither the state file nor its backup exists, or when the content cannot be
 * read or parsed.
 */
internal fun EpgUpdateCheckpoint.load(
    context: Context,
    source: EpgStorage.EpgDataSource,
): EpgUpdateCheckpoint.State? {
    val primaryFile = EpgUpdateCheckpoint.stateFile(context, source)
    val backupFile = File(primaryFile.parentFile, "${primaryFile.name}.bak")
    // Falls back to the backup left behind by an interrupted save.
    val readableFile = when {
        primaryFile.isFile -> primaryFile
        backupFile.isFile -> backupFile
        else -> return null
    }
    // Any read or parse failure becomes null instead of an exception, so a damaged checkpoint
    // behaves like a missing one.
    return runCatching {
        val json = JSONObject(readableFile.readText(Charsets.UTF_8))

        // Blank ids are dropped and duplicates collapse, keeping first-seen order.
        val completedEpgChannelIds = LinkedHashSet<String>()
        val completedArray = json.optJSONArray("completed_epg_ids") ?: JSONArray()
        for (index in 0 until completedArray.length()) {
            val channelId = completedArray.optString(index).trim()
            if (channelId.isNotEmpty()) completedEpgChannelIds.add(channelId)
        }

        val savedIptvChannelIds = LinkedHashSet<String>()
        val savedArray = json.optJSONArray("saved_iptv_channel_ids") ?: JSONArray()
        for (index in 0 until savedArray.length()) {
            val channelId = savedArray.optString(index).trim()
            if (channelId.isNotEmpty()) savedIptvChannelIds.add(channelId)
        }

        val archives = LinkedHashMap<Int, EpgUpdateCheckpoint.ArchiveState>()
        val archivesJson = json.optJSONObject("archives") ?: JSONObject()
        for (key in archivesJson.keys()) {
            // Keys that are not integers are skipped. The entry is looked up under the canonical
            // form, so "01" parses to 1 but is only found if a "1" key exists; save always writes
            // canonical keys.
            val sourceIndex = key.toIntOrNull() ?: continue
            val archiveJson = archivesJson.optJSONObject(sourceIndex.toString()) ?: continue
            archives[sourceIndex] = EpgUpdateCheckpoint.ArchiveState(
                sourceUrl = archiveJson.optString("source_url").trim(),
                downloadedAtEpochMillis = archiveJson.optLong("downloaded_at_epoch_millis", 0L)
                    .coerceAtLeast(0L),
                byteCount = archiveJson.optLong("byte_count", 0L).coerceAtLeast(0L),
                sha256 = archiveJson.optString("sha256").trim(),
                downloadComplete = archiveJson.optBoolean("download_complete", false),
            )
        }

        val extractedFiles = LinkedHashMap<Int, EpgUpdateCheckpoint.ExtractedState>()
        val extractedJson = json.optJSONObject("extracted_files") ?: JSONObject()
        for (key in extractedJson.keys()) {
            val sourceIndex = key.toIntOrNull() ?: continue
            val extractedEntry = extractedJson.optJSONObject(sourceIndex.toString()) ?: continue
            extractedFiles[sourceIndex] = EpgUpdateCheckpoint.ExtractedState(
                sourceIndex,
                extractedEntry.optString("archive_sha256").trim(),
                extractedEntry.optLong("extracted_at_epoch_millis", 0L).coerceAtLeast(0L),
                extractedEntry.optLong("byte_count", 0L).coerceAtLeast(0L),
                extractedEntry.optString("sha256").trim(),
                extractedEntry.optBoolean("extraction_complete", false),
            )
        }

        EpgUpdateCheckpoint.State(
            fingerprint = json.optString("fingerprint").trim(),
            phase = runCatching {
                EpgUpdateCheckpoint.Phase.valueOf(json.optString("phase"))
            }.getOrDefault(EpgUpdateCheckpoint.Phase.PREPARING),
            sourceIndex = json.optInt("source_index", 0).coerceAtLeast(0),
            sourceCount = json.optInt("source_count", 1).coerceAtLeast(1),
            completedEpgChannelIds = completedEpgChannelIds,
            savedIptvChannelIds = savedIptvChannelIds,
            processedProgrammeCount = json.optLong("processed_programme_count", 0L)
                .coerceAtLeast(0L),
            programmeProgressPercent = json.optInt("programme_progress_percent", 0)
                .coerceIn(0, 99),
            archives = archives,
            extractedFiles = extractedFiles,
            checkpointUpdatedAtEpochMillis = json.optLong(
                "checkpoint_updated_at_epoch_millis",
                0L,
            ).coerceAtLeast(0L),
        )
    }.getOrNull()
}
