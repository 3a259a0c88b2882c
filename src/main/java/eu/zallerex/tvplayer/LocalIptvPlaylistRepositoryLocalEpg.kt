/*
 * Rebuilds the local EPG from the guide URLs of all local playlists, and can resume an interrupted
 * run from a stored checkpoint. For each source it downloads the archive, extracts it to XML and
 * parses the programmes of known channels into a staging directory. It saves the checkpoint after
 * each of these steps and again while parsing. A saving phase then writes the staged data into the
 * local source store, recording each saved channel, and a checkpoint already in that phase skips
 * all parsing. The local `checkpoint` variable is shared by the loop, the parser callbacks and the
 * nested `recordSavedIptvChannel`, and it is cleared only after the next update time is stored.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import java.io.IOException

// The local EPG rebuild of LocalIptvPlaylistRepository.
internal suspend fun LocalIptvPlaylistRepository.rebuildLocalEpg(context: Context, playlists: List<LocalIptvPlaylist>) {
    // All of the work runs inside this block, and the source loop below calls
    // `EpgProcessingDispatcher.cooperate()` after each finished source.
    EpgProcessingDispatcher.run("local") {
        rebuildLocalEpgOnProcessingThread(context, playlists)
    }
}

private suspend fun LocalIptvPlaylistRepository.rebuildLocalEpgOnProcessingThread(context: Context, playlists: List<LocalIptvPlaylist>) {
    // `distinct` fetches a URL shared by several playlists only once. A URL's position in this
    // list is the source index that keys its archive file, its extracted file and the checkpoint.
    val epgUrls = playlists.flatMap { it.epgUrls }.distinct()
    val rawChannelListJson = readCombinedChannelListJson(context)
    // The fingerprint covers the URLs in order, the playlist ids and the raw channel list. Any
    // change to these means a stored checkpoint no longer matches, and the run starts over.
    val updateFingerprint = EpgUpdateCheckpoint.fingerprint(
        epgUrls + playlists.map { it.id } + rawChannelListJson
    )
    val storedState = EpgUpdateCheckpoint.load(context, EpgStorage.EpgDataSource.LOCAL)
    var updateState = storedState?.takeIf { it.fingerprint == updateFingerprint }
    // A stored negative index is treated as 0.
    val resumeSourceIndex = updateState?.sourceIndex?.coerceAtLeast(0) ?: 0

    // A matching checkpoint is only reused while the archive at its resume point is still intact
    val resumeArchiveIsComplete = updateState?.let { state ->
        if (resumeSourceIndex < epgUrls.size) {
            EpgUpdateCheckpoint.isArchiveReusable(
                context,
                EpgStorage.EpgDataSource.LOCAL,
                state,
                resumeSourceIndex,
                epgUrls[resumeSourceIndex],
                Long.MAX_VALUE
            )
        } else {
            // A resume index past the last source means every source was already parsed, so there
            // is no archive left to check.
            true
        }
    } ?: false
    if (updateState != null && !resumeArchiveIsComplete) {
        updateState = null
    }
    // A stored checkpoint that was rejected, whether by fingerprint or by its archive, is removed
    // before the fresh run begins.
    if (storedState != null && updateState == null) {
        EpgUpdateCheckpoint.clear(context, EpgStorage.EpgDataSource.LOCAL)
    }
    var checkpoint = updateState ?: EpgUpdateCheckpoint.State(
        fingerprint = updateFingerprint,
        phase = EpgUpdateCheckpoint.Phase.PREPARING,
        sourceIndex = 0,
        sourceCount = epgUrls.size.coerceAtLeast(1),
        emptySet()
    )

    // Without URLs, the local source data is cleared and the run ends. What is reported then
    // depends on whether any other valid EPG data remains.
    if (epgUrls.isEmpty()) {
        EpgStorage.clearSourceData(context, EpgStorage.EpgDataSource.LOCAL)
        // The started update is counted off first, or the status would stay UPDATING
        if (EpgStorage.hasValidEpgData(context)) AppState.markEpgDataAvailable() else AppState.markEpgUpdateFailed(false).also { AppState.resetEpgDataStatus() }
        return
    }

    val parser = EpgXmlParser()
    val iptvChannels = IptvChannelListParser.parseCountries(rawChannelListJson).flatMap(IptvCountry::channels)

    // Only programmes whose channel matches one of these names are kept
    val relevantChannelNames = iptvChannels
        .flatMap { channel -> listOf(channel.channelName, channel.channelId, channel.epgChannelId) }
        .map(String::trim)
        .filter(String::isNotBlank)
        .toCollection(linkedSetOf())
    // `catchupDays` is text, so values that are not numbers or are not positive are ignored. For
    // example, channels with "7", "3" and "" give 7, and the stored window is then 8 days. With
    // none at all it is 0, which gives 1 day.
    val maximumCatchupDays = iptvChannels.mapNotNull { it.catchupDays.trim().toIntOrNull() }
        .filter { it > 0 }
        .maxOrNull() ?: 0
    // One day more than the longest catch-up window, capped at 366 days
    val storedCatchupDays = (maximumCatchupDays + 1).coerceAtMost(366)
    val channelMatchIndex = EpgStorage.buildIptvChannelMatchIndex(iptvChannels)
    // The last argument tells the staging setup whether this run resumes a matching checkpoint.
    val persistentStaging = EpgStorage.prepareSourceStagingDirectory(
        context,
        EpgStorage.EpgDataSource.LOCAL,
        updateState != null
    )
    Log.d("LocalIptvEpg", "Lokale EPG-Parserauswahl vorbereitet: iptvChannels=${iptvChannels.size}, relevantNames=${relevantChannelNames.size}, maximumCatchupDays=$maximumCatchupDays, storedHistoryDays=$storedCatchupDays, sourceCount=${epgUrls.size}")
    // A checkpoint already in `SAVING` skips download, extraction and programme assignment
    // entirely.
    val resumesSavingPhase = checkpoint.phase == EpgUpdateCheckpoint.Phase.SAVING
    if (!resumesSavingPhase) {
        epgUrls.forEachIndexed { sourceIndex, url ->
            if (sourceIndex < checkpoint.sourceIndex) return@forEachIndexed
            val archive = EpgUpdateCheckpoint.archiveFile(context, EpgStorage.EpgDataSource.LOCAL, sourceIndex)
            // A usable archive is not downloaded again. After a download, the checkpoint is saved
            // at once so that a restart reuses the file.
            if (!EpgUpdateCheckpoint.isArchiveReusable(context, EpgStorage.EpgDataSource.LOCAL, checkpoint, sourceIndex, url, Long.MAX_VALUE)) {
                EpgDownloader.download(url, archive, onProgress = { progress ->
                    AppState.updateEpgProgress(EpgUpdateStage.DOWNLOAD, progress, sourceIndex + 1, epgUrls.size)
                })
                checkpoint = EpgUpdateCheckpoint.recordCompletedDownload(context, EpgStorage.EpgDataSource.LOCAL, checkpoint, sourceIndex, url, epgUrls.size, archive)
                EpgUpdateCheckpoint.save(context, EpgStorage.EpgDataSource.LOCAL, checkpoint)
            }

            val extractedFile = EpgUpdateCheckpoint.extractedFile(context, EpgStorage.EpgDataSource.LOCAL, sourceIndex)
            // `archiveReusable` can be true here, because the archive was either found reusable or
            // was just downloaded.
            val extracted = EpgUpdateCheckpoint.isExtractedFileReusable(context, EpgStorage.EpgDataSource.LOCAL, checkpoint, sourceIndex, archiveReusable = true)
            if (extracted) {
                AppState.updateEpgProgress(EpgUpdateStage.EXTRACT, 100, sourceIndex + 1, epgUrls.size)
                Log.i("LocalIptvEpg", "Bereits vollständig entpackte lokale EPG-Datei wird wiederverwendet: source=${sourceIndex + 1}/${epgUrls.size}, path=${extractedFile.absolutePath}.")
            } else {
                checkpoint = EpgUpdateCheckpoint.extractArchiveToPersistentXml(context, EpgStorage.EpgDataSource.LOCAL, checkpoint, sourceIndex, archive) { progress ->
                    AppState.updateEpgProgress(EpgUpdateStage.EXTRACT, progress, sourceIndex + 1, epgUrls.size)
                }
                EpgUpdateCheckpoint.save(context, EpgStorage.EpgDataSource.LOCAL, checkpoint)
            }

            // Programme assignment continues where the checkpoint of this source stopped
            val resumeStartProgrammeIndex = if (sourceIndex == checkpoint.sourceIndex) checkpoint.processedProgrammeCount.coerceAtLeast(0L) else 0L
            // Clamped to 0–99, so that a resumed source never starts out showing as finished. For
            // example, a stored 37% resumes at 37%, and a stored 100% resumes at 99%.
            val resumeStartProgress = if (sourceIndex == checkpoint.sourceIndex) checkpoint.programmeProgressPercent.coerceIn(0, 99) else 0
            if (resumeStartProgrammeIndex > 0L) {
                AppState.updateEpgProgress(
                    EpgUpdateStage.ASSIGN_PROGRAMMES,
                    resumeStartProgress,
                    sourceIndex + 1,
                    epgUrls.size
                )
                Log.i(
                    "LocalIptvEpg",
                    "Lokale EPG-Programmzuweisung wird fortgesetzt: source=${sourceIndex + 1}/${epgUrls.size}, processedProgrammes=$resumeStartProgrammeIndex, progress=$resumeStartProgress%."
                )
            }

            // Counts per source, so that `onCheckpoint` writes the checkpoint only when the
            // processed count has grown, and skips repeated or stale reports.
            var lastSavedProgrammeCount = 0L
            parser.parseGzipFileByChannel(
                gzipFile = extractedFile,
                verboseProgrammeDiagnostics = false,
                iptvChannelNames = relevantChannelNames,
                requestedCatchupDays = storedCatchupDays,
                startProgrammeIndex = resumeStartProgrammeIndex,
                initialProgrammeProgress = resumeStartProgress,
                onProgress = { stage, progress ->
                    AppState.updateEpgProgress(stage, progress, sourceIndex + 1, epgUrls.size)
                },
                onCheckpoint = { processedProgrammes, progressPercent ->
                    if (processedProgrammes > lastSavedProgrammeCount) {
                        lastSavedProgrammeCount = processedProgrammes
                        // Saving the current source index together with the count lets a restart
                        // continue parsing this source from `processedProgrammes` instead of from
                        // its start.
                        checkpoint = checkpoint.copy(
                            sourceIndex = sourceIndex,
                            sourceCount = epgUrls.size,
                            processedProgrammeCount = processedProgrammes,
                            programmeProgressPercent = progressPercent
                        )
                        EpgUpdateCheckpoint.save(context, EpgStorage.EpgDataSource.LOCAL, checkpoint)
                    }
                },
                onProgrammeBatch = { channelProgrammes ->
                    EpgStorage.stageSourceChannel(persistentStaging, channelMatchIndex, channelProgrammes)
                }
            )
            // The source is done. The index moves to the next source and the programme counters
            // reset, so that the next source starts parsing at programme 0.
            checkpoint = checkpoint.copy(
                fingerprint = checkpoint.fingerprint,
                phase = EpgUpdateCheckpoint.Phase.DOWNLOADED,
                sourceIndex = sourceIndex + 1,
                sourceCount = epgUrls.size,
                emptySet(),
                processedProgrammeCount = 0L,
                programmeProgressPercent = 0
            )
            EpgUpdateCheckpoint.save(context, EpgStorage.EpgDataSource.LOCAL, checkpoint)
            EpgProcessingDispatcher.cooperate()
        }
        // Once every source is staged, the phase becomes `SAVING` with no channels saved yet. From
        // here on, a restart goes straight to the saving phase.
        checkpoint = checkpoint.copy(
            phase = EpgUpdateCheckpoint.Phase.SAVING,
            savedIptvChannelIds = emptySet(),
            processedProgrammeCount = 0L,
            programmeProgressPercent = 0
        )
        EpgUpdateCheckpoint.save(context, EpgStorage.EpgDataSource.LOCAL, checkpoint)
    } else {
        // Saving uses the 55–100% range of the progress bar. For example, with 20 of 80 channels
        // already saved, 45·20/80 = 11, which shows 66%. `coerceAtLeast(1)` avoids dividing by
        // zero when there are no channels.
        val resumeIptvChannel = (45 * checkpoint.savedIptvChannelIds.size / iptvChannels.size.coerceAtLeast(1)).coerceIn(0, 45)
        AppState.updateEpgProgress(
            EpgUpdateStage.SAVE,
            (55 + resumeIptvChannel).coerceIn(55, 99),
            epgUrls.size,
            epgUrls.size
        )
        Log.i("LocalIptvEpg", "Lokale EPG-Speicherphase wird nach Neustart direkt fortgesetzt: savedIptvChannels=${checkpoint.savedIptvChannelIds.size}, iptvChannels=${iptvChannels.size}. XMLTV-Parsing und Programmzuweisung werden nicht erneut gestartet.")
    }

    // Records a saved channel so an interrupted saving phase can skip it after a restart
    suspend fun recordSavedIptvChannel(iptvChannelId: String) {
        // Blank ids and ids that are already recorded are ignored. Each new id is saved to the
        // checkpoint at once.
        val trimmed = iptvChannelId.trim()
        if (trimmed.isBlank() || trimmed in checkpoint.savedIptvChannelIds) return
        checkpoint = checkpoint.copy(
            phase = EpgUpdateCheckpoint.Phase.SAVING,
            savedIptvChannelIds = checkpoint.savedIptvChannelIds + trimmed
        )
        EpgUpdateCheckpoint.save(context, EpgStorage.EpgDataSource.LOCAL, checkpoint)
    }

    val hasStagingData = EpgStorage.hasUsableSourceStagingData(persistentStaging)
    // This is the latest archive download time, or 0 when the checkpoint lists no archives. A
    // value of 0 rules out the committed check below.
    val newestArchiveDownload = checkpoint.archives.values.maxOfOrNull { it.downloadedAtEpochMillis }?.coerceAtLeast(0L) ?: 0L
    // After a restart in the saving phase the new data may already have been committed
    val alreadyCommitted = resumesSavingPhase && newestArchiveDownload > 0L &&
        EpgStorage.hasValidSourceDataCommittedSince(context, EpgStorage.EpgDataSource.LOCAL, newestArchiveDownload)
    // The new data was already committed, so only the channel-by-channel rebuild resumes. Its
    // 0–100 progress is mapped to 55–100: for example, 50 gives 22 + 55 = 77.
    if (alreadyCommitted) {
        Log.i("LocalIptvEpg", "Lokaler EPG-Speicher-Resume: Der neue Quellenbestand ist bereits committed. Die senderweise Speicherphase wird direkt fortgesetzt.")
        EpgStorage.resumeActiveDataRebuild(
            context,
            checkpoint.savedIptvChannelIds,
            { iptvChannelId -> recordSavedIptvChannel(iptvChannelId) },
            { progress ->
                AppState.updateEpgProgress(
                    EpgUpdateStage.SAVE,
                    ((progress * 45 / 100).coerceIn(0, 45) + 55).coerceIn(55, 100),
                    epgUrls.size,
                    epgUrls.size
                )
            }
        )
    } else {
        // With neither committed data nor staged data, this exception ends the run before the
        // checkpoint reaches `COMPLETE`.
        if (!hasStagingData) {
            throw IOException("Die lokale EPG-Speicherphase kann nicht fortgesetzt werden: weder ein gültiger committed Quellenbestand noch verwertbare Staging-Daten sind vorhanden.")
        }
        // Here, the progress reported by the staging replacement is passed through unchanged.
        EpgStorage.replaceSourceDataFromStaging(
            context,
            EpgStorage.EpgDataSource.LOCAL,
            persistentStaging,
            checkpoint.savedIptvChannelIds,
            { iptvChannelId -> recordSavedIptvChannel(iptvChannelId) },
            { progress ->
                AppState.updateEpgProgress(EpgUpdateStage.SAVE, progress, epgUrls.size, epgUrls.size)
            }
        )
    }

    // `COMPLETE` is saved before the schedule is computed, so a failure below leaves a finished
    // checkpoint in place rather than one in the saving phase.
    checkpoint = checkpoint.copy(phase = EpgUpdateCheckpoint.Phase.COMPLETE)
    EpgUpdateCheckpoint.save(context, EpgStorage.EpgDataSource.LOCAL, checkpoint)

    val nextUpdate = EpgStorage.calculateNextPlannedUpdateEpochMillis(context, EpgStorage.EpgDataSource.LOCAL)
    // A time of zero or less counts as a failure. The exception skips storing the schedule,
    // clearing the checkpoint and reporting the data as available.
    if (nextUpdate <= 0L) throw IOException("Aus den lokalen EPG-Programmen konnte kein nächster Aktualisierungstermin ermittelt werden.")
    AppSettingsStorage.saveSuccessfulEpgUpdateSchedule(context, EpgStorage.EpgDataSource.LOCAL, nextPlannedUpdateEpochMillis = nextUpdate)
    Log.d("LocalIptvEpg", "Lokaler EPG-Zeitplan gespeichert: nextPlannedUpdateEpochMillis=$nextUpdate")
    // The checkpoint is removed only after the schedule is stored, so that the next run starts
    // fresh.
    EpgUpdateCheckpoint.clear(context, EpgStorage.EpgDataSource.LOCAL)
    AppState.markEpgDataAvailable()
}
