/*
 * Keeps a resumable, per-source record of an EPG update on disk so an interrupted run can skip
 * work already done. Each source gets its own files in one app-private directory: a JSON state
 * file, gzip archives and extracted XMLTV files, all named with the source's lowercased name as
 * prefix. Callers load a State, derive new copies with recordCompletedDownload and
 * extractArchiveToPersistentXml, and persist them with save. Before redoing a step they ask
 * isArchiveReusable and isExtractedFileReusable, which compare stored sizes and SHA-256 hashes
 * with the files on disk. The public suspend functions move the blocking file work onto
 * Dispatchers.IO and delegate to private helpers, and clear deletes every file of a source.
 */
package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object EpgUpdateCheckpoint {
    /**
     * One subdirectory under filesDir shared by all sources; the per-source name prefix is what
     * keeps their files apart.
     */
    private const val DIRECTORY_NAME = "epg_jobs"

    /**
     * Stored in JSON by constant name, so renaming a constant makes existing checkpoints load as
     * PREPARING. Within this object only PREPARING (the load default), DOWNLOADED and EXTRACTED
     * are ever set.
     */
    enum class Phase {
        PREPARING,
        DOWNLOADED,
        EXTRACTED,
        PARSING,
        SAVING,
        COMPLETE
    }

    /**
     * Record of one downloaded gzip archive, keyed by source index in State.archives; byteCount
     * and sha256 are what the reuse check compares against the file on disk.
     */
    data class ArchiveState(
        val sourceUrl: String,
        val downloadedAtEpochMillis: Long,
        val byteCount: Long,
        val sha256: String,
        val downloadComplete: Boolean
    )

    /**
     * archiveSha256 links the extracted XML to the archive it came from; reuse is refused when the
     * archive recorded for the same index has a different hash.
     */
    data class ExtractedState(
        val sourceIndex: Int,
        val archiveSha256: String,
        val extractedAtEpochMillis: Long,
        val byteCount: Long,
        val sha256: String,
        val extractionComplete: Boolean
    )

    /**
     * Immutable snapshot whose maps are keyed by source index. checkpointUpdatedAtEpochMillis
     * defaults to construction time, but saveCheckpoint writes the time of saving instead of this
     * field.
     */
    data class State(
        val fingerprint: String,
        val phase: Phase,
        val sourceIndex: Int,
        val sourceCount: Int,
        val completedEpgChannelIds: Set<String>,
        val savedIptvChannelIds: Set<String> = emptySet(),
        val processedProgrammeCount: Long = 0L,
        val programmeProgressPercent: Int = 0,
        val archives: Map<Int, ArchiveState> = emptyMap(),
        val extractedFiles: Map<Int, ExtractedState> = emptyMap(),
        val checkpointUpdatedAtEpochMillis: Long = System.currentTimeMillis()
    )

    /**
     * Joins the values with a NUL separator before hashing, so ["ab", "c"] and ["a", "bc"] give
     * different digests; order matters, and the result is 64 lowercase hex characters.
     */
    fun fingerprint(values: List<String>): String = MessageDigest.getInstance("SHA-256")
        .digest(values.joinToString(separator = "\u0000").toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

    /**
     * For a source named FOO at index 2 this gives epg_jobs/foo_2.xmltv.gz; Locale.ROOT keeps the
     * lowercasing independent of the device language.
     */
    fun archiveFile(context: Context, source: EpgStorage.EpgDataSource, sourceIndex: Int): File =
        File(directory(context), "${source.name.lowercase(Locale.ROOT)}_$sourceIndex.xmltv.gz")

    /**
     * Same base name as the archive without .gz, so both sit side by side and both match the
     * prefix clearCheckpoint deletes.
     */
    fun extractedFile(context: Context, source: EpgStorage.EpgDataSource, sourceIndex: Int): File =
        File(directory(context), "${source.name.lowercase(Locale.ROOT)}_$sourceIndex.xmltv")

    /**
     * Yields null when neither the state file nor its backup exists, or when the chosen file
     * cannot be parsed.
     */
    suspend fun load(context: Context, source: EpgStorage.EpgDataSource): State? = withContext(Dispatchers.IO) {
        loadCheckpoint(context, source)
    }

    suspend fun save(context: Context, source: EpgStorage.EpgDataSource, state: State): Boolean =
        withContext(Dispatchers.IO) {
            saveCheckpoint(context, source, state)
        }

    /**
     * Only computes the new State and does not save it; fails with IllegalArgumentException when
     * the archive is missing or empty. context and source are not read.
     */
    suspend fun recordCompletedDownload(
        context: Context,
        source: EpgStorage.EpgDataSource,
        baseState: State,
        sourceIndex: Int,
        sourceUrl: String,
        sourceCount: Int,
        archiveFile: File,
        downloadedAtEpochMillis: Long = System.currentTimeMillis()
    ): State = withContext(Dispatchers.IO) {
        recordDownload(archiveFile, sourceUrl, downloadedAtEpochMillis, baseState, sourceIndex, sourceCount)
    }

    /**
     * Decompression runs on an IO thread, so onProgress is also called there; the returned State
     * still has to be passed to save.
     */
    suspend fun extractArchiveToPersistentXml(
        context: Context,
        source: EpgStorage.EpgDataSource,
        baseState: State,
        sourceIndex: Int,
        archiveFile: File,
        onProgress: (Int) -> Unit = {}
    ): State = withContext(Dispatchers.IO) {
        extractArchive(archiveFile, baseState, sourceIndex, context, source, onProgress)
    }

    /**
     * Can be slow for large files because, once the cheaper checks pass, the whole extracted file
     * is hashed.
     */
    suspend fun isExtractedFileReusable(
        context: Context,
        source: EpgStorage.EpgDataSource,
        state: State?,
        sourceIndex: Int,
        archiveReusable: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        isExtractedReusable(archiveReusable, state, sourceIndex, context, source)
    }

    /**
     * Also hashes the whole archive when the cheaper checks pass.
     */
    suspend fun isArchiveReusable(
        context: Context,
        source: EpgStorage.EpgDataSource,
        state: State?,
        sourceIndex: Int,
        expectedSourceUrl: String,
        maximumAgeMillis: Long,
        currentTimeEpochMillis: Long = System.currentTimeMillis()
    ): Boolean = withContext(Dispatchers.IO) {
        checkArchiveReusable(
            state,
            sourceIndex,
            expectedSourceUrl,
            currentTimeEpochMillis,
            maximumAgeMillis,
            context,
            source
        )
    }

    suspend fun clear(context: Context, source: EpgStorage.EpgDataSource) {
        withContext(Dispatchers.IO) {
            clearCheckpoint(context, source)
        }
    }

    // Streams the file in 64 KiB chunks and returns the lowercase hex SHA-256 digest.
    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Uses applicationContext so the path is the same whichever Context the caller passes.
     */
    internal fun directory(context: Context): File =
        File(context.applicationContext.filesDir, DIRECTORY_NAME)

    /**
     * Gives e.g. foo_state.json; its .tmp and .bak siblings share the same prefix.
     */
    internal fun stateFile(context: Context, source: EpgStorage.EpgDataSource): File =
        File(directory(context), "${source.name.lowercase(Locale.ROOT)}_state.json")

    // Unpacks the archive next to it and records the extracted file; progress follows the compressed bytes read.
    private fun extractArchive(
        archiveFile: File,
        baseState: State,
        sourceIndex: Int,
        context: Context,
        source: EpgStorage.EpgDataSource,
        onProgress: (Int) -> Unit
    ): State {
        val targetFile = extractedFile(context, source, sourceIndex)
        // Decompression goes to a .tmp sibling, so the final name only appears once the whole
        // stream has been written.
        val temporaryFile = File(targetFile.parentFile, "${targetFile.name}.tmp")
        // Coercing to 1 avoids dividing by zero for an empty archive in the progress formula.
        val archiveBytes = archiveFile.length().coerceAtLeast(1L)
        var lastPercent = -1
        FileInputStream(archiveFile).use { rawInput ->
            GZIPInputStream(rawInput.buffered(65536), 65536).use { input ->
                temporaryFile.outputStream().buffered(65536).use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        // Progress follows the raw file position, which includes bytes already
                        // pulled into the 64 KiB buffer, so it runs slightly ahead. Example: a
                        // 20,000,000-byte archive at position 5,000,000 gives 25. Capping at 99
                        // keeps 100 for after the file is in place, and the change check limits
                        // callbacks to one per distinct percent.
                        val percent = (rawInput.channel.position() * 100 / archiveBytes).toInt().coerceIn(0, 99)
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
        }
        // The old target is deleted first so the rename can take its name; if the rename still
        // fails, the content is copied and the .tmp removed.
        targetFile.delete()
        if (!temporaryFile.renameTo(targetFile)) {
            temporaryFile.copyTo(targetFile, overwrite = true)
            temporaryFile.delete()
        }
        onProgress(100)
        // The archive hash comes from the recorded ArchiveState when present, otherwise it is
        // recomputed from the archive file.
        val extracted = ExtractedState(
            sourceIndex,
            baseState.archives[sourceIndex]?.sha256 ?: sha256(archiveFile),
            System.currentTimeMillis(),
            targetFile.length(),
            sha256(targetFile),
            true
        )
        // All other fields of baseState carry over; only the phase, this index's extracted entry
        // and the timestamp change.
        return baseState.copy(
            phase = Phase.EXTRACTED,
            extractedFiles = baseState.extractedFiles + (sourceIndex to extracted),
            checkpointUpdatedAtEpochMillis = System.currentTimeMillis()
        )
    }

    private fun isExtractedReusable(
        archiveReusable: Boolean,
        state: State?,
        sourceIndex: Int,
        context: Context,
        source: EpgStorage.EpgDataSource
    ): Boolean {
        // No state, or no entry for this index, means nothing to reuse.
        val extracted = state?.extractedFiles?.get(sourceIndex) ?: return false
        val file = extractedFile(context, source, sourceIndex)
        // The && chain short-circuits, so the costly hash runs last and only when the flag, the
        // archive-hash link, existence and length already match.
        return archiveReusable && extracted.extractionComplete &&
            extracted.archiveSha256 == state.archives[sourceIndex]?.sha256 &&
            file.isFile && file.length() == extracted.byteCount && sha256(file) == extracted.sha256
    }

    private fun checkArchiveReusable(
        state: State?,
        sourceIndex: Int,
        expectedSourceUrl: String,
        currentTimeEpochMillis: Long,
        maximumAgeMillis: Long,
        context: Context,
        source: EpgStorage.EpgDataSource
    ): Boolean {
        // No state, or no archive entry for this index, means the archive must be fetched again.
        val archive = state?.archives?.get(sourceIndex) ?: return false
        val file = archiveFile(context, source, sourceIndex)
        // The URL is trimmed to match how recordDownload stored it. Age example: downloaded at
        // 1,000,000, now 4,000,000, limit 3,600,000 gives an age of 3,000,000, which is within the
        // limit.
        return archive.downloadComplete && archive.sourceUrl == expectedSourceUrl.trim() &&
            currentTimeEpochMillis - archive.downloadedAtEpochMillis <= maximumAgeMillis &&
            file.isFile && file.length() == archive.byteCount && sha256(file) == archive.sha256
    }

    // Removes the saved state with its backup and the downloaded and extracted files of this source.
    private fun clearCheckpoint(context: Context, source: EpgStorage.EpgDataSource) {
        // The trailing underscore is part of the prefix, and .tmp and .bak files share it, so they
        // are removed as well.
        val prefix = "${source.name.lowercase(Locale.ROOT)}_"
        // listFiles returns null when the directory does not exist; orEmpty turns that into no
        // work.
        directory(context).listFiles().orEmpty()
            .filter { file -> file.name.startsWith(prefix) }
            .forEach { file -> file.delete() }
    }

    private fun loadCheckpoint(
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
        // Any read or JSON error inside this block becomes a null result instead of an exception.
        return runCatching {
            val json = JSONObject(readableFile.readText(Charsets.UTF_8))

            // LinkedHashSet keeps the stored order, drops duplicates and, together with the trim,
            // skips blank entries.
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
                // The entry is looked up again by the re-stringified number, so a key like "01"
                // parses to 1 but "1" is not found and the entry is skipped; non-numeric keys are
                // skipped too.
                val sourceIndex = key.toIntOrNull() ?: continue
                val archiveJson = archivesJson.optJSONObject(sourceIndex.toString()) ?: continue
                // Missing fields fall back to empty strings, 0 or false, so a damaged entry simply
                // fails the later reuse checks.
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

            // An unknown phase name falls back to PREPARING; sourceCount is at least 1, and the
            // percent is clamped to 0..99 just as saveCheckpoint writes it.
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

    private fun saveCheckpoint(
        context: Context,
        source: EpgStorage.EpgDataSource,
        state: EpgUpdateCheckpoint.State,
    ): Boolean {
        val file = EpgUpdateCheckpoint.stateFile(context, source)
        // Creates epg_jobs on the first save; the write below needs the directory to exist.
        file.parentFile?.mkdirs()
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")
        val archivesJson = JSONObject()
        // toSortedMap writes index keys in ascending order, so the JSON layout is the same for
        // equal states.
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
        // The stored update time is the moment of saving, not
        // state.checkpointUpdatedAtEpochMillis.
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
        // Any older backup is dropped, then the current state file is moved, or copied, to .bak,
        // so loadCheckpoint still finds a readable state if the process stops before the swap
        // below.
        backupFile.delete()
        if (file.isFile && !file.renameTo(backupFile)) {
            file.copyTo(backupFile, overwrite = true)
        }
        // The Boolean returned is the result of deleting the backup, so it is false when there was
        // no previous state file to back up.
        return try {
            if (!temporaryFile.renameTo(file)) {
                temporaryFile.copyTo(file, overwrite = true)
                temporaryFile.delete()
            }
            backupFile.delete()
        } catch (error: Exception) {
            // Restores the backup only when the main file is gone, then rethrows so the caller
            // still sees the failure.
            if (!file.isFile && backupFile.isFile) backupFile.copyTo(file, overwrite = true)
            throw error
        }
    }

    private fun recordDownload(
        archiveFile: File,
        sourceUrl: String,
        downloadedAtEpochMillis: Long,
        baseState: EpgUpdateCheckpoint.State,
        sourceIndex: Int,
        sourceCount: Int,
    ): EpgUpdateCheckpoint.State {
        // Throws IllegalArgumentException with the given message before any hashing when the
        // archive is absent or zero bytes long.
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
        // A new archive invalidates earlier work for it: channel sets and counters are reset, and
        // this index's extracted entry is removed so it must be extracted again.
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
}
