/*
 * Decides whether the server EPG needs refreshing and, when it does, runs a pipeline that can
 * resume after a restart. The pipeline downloads an archive from the first configured URL that
 * works, extracts it to a persistent XML file, parses the programmes filtered by the IPTV channel
 * list into a staging directory, and then commits the staged data into storage. Both entry points
 * first take a process-wide mutex and then a dispatcher slot, and release both in their outer
 * finally blocks. A checkpoint, keyed by a fingerprint of the URLs and the channel list, is saved
 * after each phase so that a later run can skip finished work. AppState is told about the start,
 * progress, availability and failure.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.io.IOException

/**
 * Keeps only the application context of the given context, and one XMLTV parser that is reused
 * across runs of this instance.
 */
class EpgRepository(context: Context) {

    private val applicationContext = context.applicationContext
    private val xmlParser = EpgXmlParser()

    /**
     * Returns ALREADY_RUNNING without waiting if another update holds either lock. Otherwise it
     * checks whether data exists, whether the schedule is due and whether a pending checkpoint is
     * valid. It runs performUpdate only when one of these demands it.
     */
    suspend fun updateIfNeeded(): EpgUpdateResult {
        if (!updateMutex.tryLock()) {
            Log.d(LOG_TAG, "EPG-Aktualisierung läuft bereits.")
            return EpgUpdateResult.ALREADY_RUNNING
        }

        // The mutex is already held here but the outer try has not started, so this early return
        // must unlock it itself or every later update would report ALREADY_RUNNING.
        if (!EpgProcessingDispatcher.tryAcquire("server")) {
            updateMutex.unlock()
            return EpgUpdateResult.ALREADY_RUNNING
        }

        // The inner try cleans up temporary files, and this outer try releases the dispatcher slot
        // and the mutex afterwards, so both locks are freed even if cleanup rethrows a
        // cancellation.
        try {
            // Declared outside the try so the catch blocks can report whether data existed; it
            // stays false if hasValidEpgData itself throws.
            var existingDataAvailable = false
            try {
                existingDataAvailable = EpgStorage.hasValidEpgData(applicationContext)
                if (existingDataAvailable) {
                    AppState.markEpgDataAvailable()
                } else {
                    AppState.resetEpgDataStatus()
                }

                val scheduledUpdateDue = AppSettingsStorage.isEpgUpdateDue(
                    applicationContext,
                    EpgStorage.EpgDataSource.SERVER
                )
                val storedCheckpoint = EpgUpdateCheckpoint.load(
                    applicationContext,
                    EpgStorage.EpgDataSource.SERVER
                )
                val lastSuccessfulUpdate = AppSettingsStorage.readLastSuccessfulEpgUpdateEpochMillis(
                    applicationContext,
                    EpgStorage.EpgDataSource.SERVER
                )

                // Ein Checkpoint, der nicht neuer als die letzte erfolgreiche Aktualisierung ist, gilt als veraltet.
                val checkpointOutdated = storedCheckpoint != null &&
                    lastSuccessfulUpdate > 0L &&
                    storedCheckpoint.checkpointUpdatedAtEpochMillis <= lastSuccessfulUpdate
                // For example, a checkpoint updated at 1000 with a last success at 2000 is
                // outdated. A last success of 0 means no success was ever recorded, and then no
                // checkpoint counts as outdated.
                val checkpointComplete = storedCheckpoint?.phase == EpgUpdateCheckpoint.Phase.COMPLETE
                // Only a checkpoint that is neither COMPLETE nor outdated counts as pending work,
                // and its existence alone forces an update.
                val checkpointAvailable = storedCheckpoint != null && !checkpointComplete && !checkpointOutdated

                if (checkpointComplete || checkpointOutdated) {
                    Log.d(
                        LOG_TAG,
                        "Veralteter/abgeschlossener EPG-Checkpoint gefunden. phase=" +
                            storedCheckpoint?.phase +
                            ", checkpointUpdatedAt=" +
                            storedCheckpoint?.checkpointUpdatedAtEpochMillis +
                            ", lastSuccessfulUpdate=" +
                            lastSuccessfulUpdate +
                            ". Er wird nicht als Resume-Anforderung gewertet."
                    )
                    // A failed clear is only logged, so the freshness decision below still goes
                    // ahead with the values already read.
                    val clearError = runCatching {
                        EpgUpdateCheckpoint.clear(applicationContext, EpgStorage.EpgDataSource.SERVER)
                    }.exceptionOrNull()
                    if (clearError != null) {
                        Log.w(
                            LOG_TAG,
                            "Veralteter/abgeschlossener EPG-Checkpoint konnte nicht bereinigt werden. Die Aktualitätsprüfung bleibt davon unbeeinflusst.",
                            clearError
                        )
                    }
                }

                // Any one reason is enough: no valid data, a scheduled update that is due, or a
                // pending checkpoint. For example, valid data with no schedule due and no
                // checkpoint gives false.
                val updateDue = !existingDataAvailable || scheduledUpdateDue || checkpointAvailable

                Log.d(
                    LOG_TAG,
                    "EPG-Aktualitätsprüfung: existingDataAvailable=" +
                        existingDataAvailable +
                        ", plannedUpdateDue=" +
                        scheduledUpdateDue +
                        ", checkpointPhase=" +
                        storedCheckpoint?.phase +
                        ", checkpointUpdatedAt=" +
                        storedCheckpoint?.checkpointUpdatedAtEpochMillis +
                        ", lastSuccessfulUpdate=" +
                        lastSuccessfulUpdate +
                        ", pendingCheckpointAvailable=" +
                        checkpointAvailable +
                        ", updateDue=" +
                        updateDue
                )

                // The result of performUpdate is returned as is; it reports its own failures
                // through AppState and returns FAILED instead of throwing ordinary exceptions.
                return if (updateDue) {
                    performUpdate(existingDataAvailable)
                } else {
                    Log.d(LOG_TAG, "Keine EPG-Aktualisierung erforderlich.")
                    AppState.markEpgDataAvailable()
                    EpgUpdateResult.NOT_REQUIRED
                }

            } catch (error: CancellationException) {
                // Failure is recorded before rethrowing, so the UI state does not stay in a
                // running state when the coroutine is cancelled.
                AppState.markEpgUpdateFailed(existingDataAvailable)
                throw error
            } catch (error: Exception) {
                // Catches errors from the freshness checks or errors escaping performUpdate, and
                // turns them into FAILED instead of letting them propagate.
                Log.e(LOG_TAG, "EPG-Prüfung oder Aktualisierung ist fehlgeschlagen.", error)
                AppState.markEpgUpdateFailed(existingDataAvailable)
                return EpgUpdateResult.FAILED
            } finally {
                // Runs after success, failure and cancellation alike. Cleanup errors are only
                // logged so they cannot replace the result already chosen, but a cancellation
                // during cleanup is still rethrown.
                try {
                    EpgStorage.clearTemporaryFiles(applicationContext)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.e(LOG_TAG, "Temporäre EPG-Dateien konnten nicht vollständig bereinigt werden.", error)
                }
            }
        } finally {
            // Releases in reverse order of acquisition, with the same tag that was used for
            // tryAcquire.
            EpgProcessingDispatcher.release("server")
            updateMutex.unlock()
        }
    }

    /**
     * Skips the freshness and checkpoint-age checks and always runs performUpdate. It shares the
     * same mutex but uses its own dispatcher tag. A stored checkpoint whose fingerprint matches
     * can still be resumed by performUpdate.
     */
    suspend fun forceUpdate(): EpgUpdateResult {
        if (!updateMutex.tryLock()) {
            Log.d(LOG_TAG, "EPG-Aktualisierung läuft bereits.")
            return EpgUpdateResult.ALREADY_RUNNING
        }

        if (!EpgProcessingDispatcher.tryAcquire("server-force")) {
            updateMutex.unlock()
            return EpgUpdateResult.ALREADY_RUNNING
        }

        try {
            var existingDataAvailable = false
            try {
                existingDataAvailable = EpgStorage.hasValidEpgData(applicationContext)
                return performUpdate(existingDataAvailable)

            } catch (error: CancellationException) {
                AppState.markEpgUpdateFailed(existingDataAvailable)
                throw error
            } catch (error: Exception) {
                Log.e(LOG_TAG, "Erzwungene EPG-Aktualisierung ist fehlgeschlagen.", error)
                AppState.markEpgUpdateFailed(existingDataAvailable)
                return EpgUpdateResult.FAILED
            } finally {
                try {
                    EpgStorage.clearTemporaryFiles(applicationContext)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.e(LOG_TAG, "Temporäre EPG-Dateien konnten nicht vollständig bereinigt werden.", error)
                }
            }
        } finally {
            EpgProcessingDispatcher.release("server-force")
            updateMutex.unlock()
        }
    }

    /**
     * Both entry points end up here, and the pipeline always runs through
     * EpgProcessingDispatcher.run with the "server" tag, whichever tag the caller acquired.
     */
    private suspend fun performUpdate(existingDataAvailable: Boolean): EpgUpdateResult =
        EpgProcessingDispatcher.run("server") {
            performUpdateOnProcessingThread(existingDataAvailable)
        }

    /**
     * Runs the phases download, extract, parse and save in that order, and reuses whatever a
     * matching checkpoint marks as done. Ordinary exceptions are caught at the end, so this
     * returns FAILED rather than throwing; only cancellation propagates.
     */
    private suspend fun performUpdateOnProcessingThread(existingDataAvailable: Boolean): EpgUpdateResult {
        AppState.markEpgUpdateStarted(existingDataAvailable)

        val epgUrls = readEpgUrls()
        // Joining with newlines makes both the set and the order of the URLs part of the
        // fingerprint.
        val urlFingerprint = epgUrls.joinToString(separator = "\n")
        // With no URL nothing is downloaded and the stored checkpoint is left untouched.
        if (epgUrls.isEmpty()) {
            Log.e(LOG_TAG, "EPG-Aktualisierung nicht möglich: Es ist keine EPG-Adresse gespeichert.")
            AppState.markEpgUpdateFailed(existingDataAvailable)
            return EpgUpdateResult.MISSING_URL
        }

        val channelListJson = IptvStorage.readChannelListJson(applicationContext)
        // Any change to the URLs or to the channel list JSON changes the fingerprint, which makes
        // an older checkpoint unusable.
        val iptvListFingerprint = EpgUpdateCheckpoint.fingerprint(
            listOf(urlFingerprint, channelListJson)
        )

        val storedCheckpoint = EpgUpdateCheckpoint.load(
            applicationContext,
            EpgStorage.EpgDataSource.SERVER
        )
        // A checkpoint from another URL or channel configuration is ignored here and cleared
        // below.
        val existingCheckpoint = storedCheckpoint?.takeIf { checkpoint ->
            checkpoint.fingerprint == iptvListFingerprint
        }

        // The server source uses only archive slot 0, and every download attempt writes into this
        // same file.
        val temporaryFile = EpgUpdateCheckpoint.archiveFile(
            applicationContext,
            EpgStorage.EpgDataSource.SERVER,
            0
        )

        // The archive is reused if the check passes for any configured URL, not only for the URL
        // that was downloaded last.
        val archiveReusable = epgUrls.any { epgUrl ->
            EpgUpdateCheckpoint.isArchiveReusable(
                applicationContext,
                EpgStorage.EpgDataSource.SERVER,
                existingCheckpoint,
                0,
                epgUrl,
                Long.MAX_VALUE
            )
        }

        // Ein Checkpoint wird nur fortgesetzt, wenn sein Archiv noch verwendbar ist.
        val resumableCheckpoint = existingCheckpoint?.takeIf { archiveReusable }
        // Removes a checkpoint that cannot be resumed, whether its fingerprint differs or its
        // archive is no longer reusable, so later runs do not read stale phase data.
        if (storedCheckpoint != null && resumableCheckpoint == null) {
            EpgUpdateCheckpoint.clear(applicationContext, EpgStorage.EpgDataSource.SERVER)
        }

        // A fresh run starts in PREPARING with no channels saved.
        var checkpoint = resumableCheckpoint ?: EpgUpdateCheckpoint.State(
            iptvListFingerprint,
            EpgUpdateCheckpoint.Phase.PREPARING,
            0,
            1,
            emptySet()
        )

        // Captures the mutable checkpoint, ignores blank and already recorded IDs, and saves after
        // each new channel, so a restart in the save phase can skip channels that were already
        // written.
        suspend fun recordSavedIptvChannel(iptvChannelId: String) {
            val normalizedChannelId = iptvChannelId.trim()
            if (normalizedChannelId.isBlank() || checkpoint.savedIptvChannelIds.contains(normalizedChannelId)) {
                return
            }
            checkpoint = checkpoint.copy(
                phase = EpgUpdateCheckpoint.Phase.SAVING,
                savedIptvChannelIds = checkpoint.savedIptvChannelIds + normalizedChannelId,
                checkpointUpdatedAtEpochMillis = System.currentTimeMillis()
            )
            EpgUpdateCheckpoint.save(applicationContext, EpgStorage.EpgDataSource.SERVER, checkpoint)
        }

        try {
            // A reusable archive is not downloaded again; its size on disk is logged as the byte
            // count.
            val downloadedBytes = if (archiveReusable) {
                temporaryFile.length()
            } else {
                // Set through the callback only when a download succeeds, so the checkpoint
                // records the URL that actually delivered the archive.
                var usedEpgUrl = ""
                val bytes = downloadFromEpgUrls(epgUrls, temporaryFile) { url ->
                    usedEpgUrl = url
                }
                checkpoint = EpgUpdateCheckpoint.recordCompletedDownload(
                    applicationContext,
                    EpgStorage.EpgDataSource.SERVER,
                    checkpoint,
                    0,
                    usedEpgUrl,
                    1,
                    temporaryFile
                )
                // Saved straight after the download, so a restart can skip downloading this
                // archive again.
                EpgUpdateCheckpoint.save(applicationContext, EpgStorage.EpgDataSource.SERVER, checkpoint)
                bytes
            }

            Log.d(LOG_TAG, "EPG-Download abgeschlossen: $downloadedBytes Bytes.")

            val extractedFile = EpgUpdateCheckpoint.extractedFile(
                applicationContext,
                EpgStorage.EpgDataSource.SERVER,
                0
            )
            // When the archive was downloaded again, archiveReusable is false and is passed on, so
            // an extracted file from an older archive is checked against that.
            val extractedFileReusable = EpgUpdateCheckpoint.isExtractedFileReusable(
                applicationContext,
                EpgStorage.EpgDataSource.SERVER,
                checkpoint,
                0,
                archiveReusable
            )
            if (extractedFileReusable) {
                // Reports extraction as finished, so the progress display does not stall on a
                // skipped phase.
                AppState.updateEpgProgress(EpgUpdateStage.EXTRACT, 100)
                Log.i(
                    LOG_TAG,
                    "Bereits vollständig entpackte EPG-Datei wird wiederverwendet: path=" +
                        extractedFile.absolutePath +
                        ", bytes=" +
                        extractedFile.length() +
                        "."
                )
            } else {
                // Extraction returns an updated checkpoint, which is saved at once so that a
                // restart can reuse the extracted file.
                checkpoint = EpgUpdateCheckpoint.extractArchiveToPersistentXml(
                    applicationContext,
                    EpgStorage.EpgDataSource.SERVER,
                    checkpoint,
                    0,
                    temporaryFile
                ) { percent ->
                    AppState.updateEpgProgress(EpgUpdateStage.EXTRACT, percent)
                }
                EpgUpdateCheckpoint.save(applicationContext, EpgStorage.EpgDataSource.SERVER, checkpoint)
                Log.d(
                    LOG_TAG,
                    "EPG-Archiv vollständig und persistent entpackt: path=" +
                        extractedFile.absolutePath +
                        ", bytes=" +
                        extractedFile.length() +
                        "."
                )
            }

            // Channels from all countries are flattened into one list, which supplies the parser
            // filter terms, the history length and the match index.
            val countries = IptvChannelListParser.parseCountries(channelListJson)
            val iptvChannels = countries.flatMap { country -> country.channels }

            // Namen und IDs der IPTV-Kanäle dienen als Filter für den XMLTV-Parser.
            val relevantMinimalEpgTerms = iptvChannels
                .asSequence()
                .flatMap { channel ->
                    sequenceOf(
                        channel.channelName,
                        channel.channelId,
                        channel.epgChannelId
                    )
                }
                .map { value -> value.trim() }
                .filter { value -> value.isNotBlank() }
                .toCollection(LinkedHashSet())

            // Gespeicherte Historie: längster Catchup-Zeitraum plus ein Tag, höchstens 366 Tage.
            val maximumCatchupDays = iptvChannels
                .asSequence()
                .mapNotNull { channel -> channel.catchupDays.trim().toIntOrNull() }
                .filter { catchupDays -> catchupDays > 0 }
                .maxOrNull()
                ?: 0
            // Example: catchup values "7", "14" and "x" give a maximum of 14 and 15 stored days.
            // No positive value gives 1 day, and a maximum of 400 is capped at 366.
            val storageHistoryDays = (maximumCatchupDays + 1).coerceAtMost(366)

            Log.d(
                LOG_TAG,
                "EPG-Parserauswahl vorbereitet: iptvChannels=" +
                    iptvChannels.size +
                    ", relevantNames=" +
                    relevantMinimalEpgTerms.size +
                    ", maximumCatchupDays=" +
                    maximumCatchupDays +
                    ", storedHistoryDays=" +
                    storageHistoryDays
            )

            // Built once and passed to each staging call, so channel matching is not rebuilt per
            // parsed channel.
            val iptvChannelIndex = EpgStorage.buildIptvChannelMatchIndex(iptvChannels)
            // The last argument tells the staging setup whether a checkpoint is being resumed.
            val stagingDirectory = EpgStorage.prepareSourceStagingDirectory(
                applicationContext,
                EpgStorage.EpgDataSource.SERVER,
                resumableCheckpoint != null
            )

            // A checkpoint already in SAVING means parsing finished earlier, so the branch below
            // skips the parser entirely.
            val resumeSavingPhase = checkpoint.phase == EpgUpdateCheckpoint.Phase.SAVING
            // A parse resumes from the stored programme count only when a non-saving checkpoint is
            // resumed; a negative stored count is treated as 0.
            val resumedProgrammeCount = if (resumeSavingPhase || resumableCheckpoint == null) {
                0L
            } else {
                resumableCheckpoint.processedProgrammeCount.coerceAtLeast(0L)
            }
            val resumedProgressPercent = if (resumeSavingPhase || resumableCheckpoint == null) {
                0
            } else {
                // Capped at 99, so a resumed parse never starts out showing 100 percent.
                resumableCheckpoint.programmeProgressPercent.coerceIn(0, 99)
            }

            if (!resumeSavingPhase) {
                if (resumedProgrammeCount > 0L) {
                    AppState.updateEpgProgress(EpgUpdateStage.ASSIGN_PROGRAMMES, resumedProgressPercent)
                    Log.i(
                        LOG_TAG,
                        "EPG-Programmzuweisung wird fortgesetzt: processedProgrammes=" +
                            resumedProgrammeCount +
                            ", progress=" +
                            resumedProgressPercent +
                            "%."
                    )
                }

                // Starts at 0 on each run, so only counts that grow are saved, and repeated
                // callbacks with the same count cause no write.
                var lastSavedProgrammeCount = 0L
                // Parses the extracted XML, starting at the resumed programme index. Each parsed
                // channel is handed to staging as it is produced, and checkpoints are saved along
                // the way.
                val summary = xmlParser.parseGzipFileByChannel(
                    extractedFile,
                    false,
                    relevantMinimalEpgTerms,
                    storageHistoryDays,
                    startProgrammeIndex = resumedProgrammeCount,
                    initialProgrammeProgress = resumedProgressPercent,
                    onProgress = { stage, percent ->
                        AppState.updateEpgProgress(stage, percent)
                    },
                    onCheckpoint = { processedProgrammeCount, progressPercent ->
                        if (processedProgrammeCount > lastSavedProgrammeCount) {
                            lastSavedProgrammeCount = processedProgrammeCount
                            checkpoint = checkpoint.copy(
                                processedProgrammeCount = processedProgrammeCount,
                                programmeProgressPercent = progressPercent,
                                checkpointUpdatedAtEpochMillis = System.currentTimeMillis()
                            )
                            EpgUpdateCheckpoint.save(
                                applicationContext,
                                EpgStorage.EpgDataSource.SERVER,
                                checkpoint
                            )
                        }
                    },
                    onProgrammeBatch = { parsedChannel ->
                        EpgStorage.stageSourceChannel(
                            stagingDirectory,
                            iptvChannelIndex,
                            parsedChannel
                        )
                    }
                )

                // These checks apply only to a fresh parse, because a resumed parse may report
                // only the remainder and legitimately find zero new items.
                if (summary.channelCount <= 0 && resumedProgrammeCount <= 0L) {
                    throw IOException("Die EPG-Datei enthält keine verwendbaren Programmdaten.")
                }
                if (summary.programmeCount <= 0 && resumedProgrammeCount <= 0L) {
                    throw IOException("Die EPG-Datei enthält keine verwendbaren Programme.")
                }
                Log.d(
                    LOG_TAG,
                    "EPG-Verarbeitung abgeschlossen: " +
                        summary.channelCount +
                        " EPG-IDs, " +
                        summary.displayNameCount +
                        " Displaynamen und " +
                        summary.programmeCount +
                        " Programme."
                )
                // Switching to SAVING and clearing the saved IDs is persisted before any commit,
                // so a restart from here skips parsing and saves all channels again.
                checkpoint = checkpoint.copy(
                    phase = EpgUpdateCheckpoint.Phase.SAVING,
                    savedIptvChannelIds = emptySet(),
                    checkpointUpdatedAtEpochMillis = System.currentTimeMillis()
                )
                EpgUpdateCheckpoint.save(applicationContext, EpgStorage.EpgDataSource.SERVER, checkpoint)
            } else {
                val savedIptvChannelCount = checkpoint.savedIptvChannelIds.size
                // Maps saved channels into the range 55 to 99. For example, 30 of 120 channels
                // gives 30*45/120 = 11, so 66. An empty channel list uses divisor 1 to avoid
                // dividing by zero.
                val savingProgress = (
                    (savedIptvChannelCount * 45 / iptvChannels.size.coerceAtLeast(1)).coerceIn(0, 45) + 55
                    ).coerceIn(55, 99)
                AppState.updateEpgProgress(EpgUpdateStage.SAVE, savingProgress)
                Log.i(
                    LOG_TAG,
                    "EPG-Speicherphase wird nach Neustart direkt fortgesetzt: savedIptvChannels=" +
                        savedIptvChannelCount +
                        ", iptvChannels=" +
                        iptvChannels.size +
                        ", progress=" +
                        savingProgress +
                        "%. XMLTV-Parsing und Programmzuweisung werden nicht erneut gestartet."
                )
            }

            val stagingDataUsable = EpgStorage.hasUsableSourceStagingData(stagingDirectory)
            // A missing download time in slot 0 gives 0, which rules out the committed-source path
            // below.
            val archiveDownloadedAt = checkpoint.archives[0]
                ?.downloadedAtEpochMillis
                ?.coerceAtLeast(0L)
                ?: 0L
            // The committed path is taken only when resuming the save phase and source data
            // committed since the archive download is already valid.
            val committedSourceAvailable = resumeSavingPhase &&
                archiveDownloadedAt > 0L &&
                EpgStorage.hasValidSourceDataCommittedSince(
                    applicationContext,
                    EpgStorage.EpgDataSource.SERVER,
                    archiveDownloadedAt
                )

            if (committedSourceAvailable) {
                Log.i(
                    LOG_TAG,
                    "EPG-Speicher-Resume: Der neue Quellenbestand ist bereits committed. Die senderweise Speicherphase wird direkt fortgesetzt."
                )
                // Rebuilds the active data from the committed source, skipping channels already
                // recorded. Its percent is mapped to the range 55 to 100; for example, 50 gives 22
                // + 55 = 77 and 100 gives 100.
                EpgStorage.resumeActiveDataRebuild(
                    applicationContext,
                    checkpoint.savedIptvChannelIds,
                    { iptvChannelId -> recordSavedIptvChannel(iptvChannelId) },
                    { percent ->
                        AppState.updateEpgProgress(
                            EpgUpdateStage.SAVE,
                            ((percent * 45 / 100).coerceIn(0, 45) + 55).coerceIn(55, 100)
                        )
                    }
                )
            } else {
                // Without committed data or usable staging there is nothing left to save, so the
                // run fails instead of replacing data with nothing.
                if (!stagingDataUsable) {
                    throw IOException("Die EPG-Speicherphase kann nicht fortgesetzt werden: weder ein gültiger committed Quellenbestand noch verwertbare Staging-Daten sind vorhanden.")
                }
                // Unlike the resume path, this passes the storage progress percent through
                // unscaled.
                EpgStorage.replaceSourceDataFromStaging(
                    applicationContext,
                    EpgStorage.EpgDataSource.SERVER,
                    stagingDirectory,
                    checkpoint.savedIptvChannelIds,
                    { iptvChannelId -> recordSavedIptvChannel(iptvChannelId) },
                    { percent ->
                        AppState.updateEpgProgress(EpgUpdateStage.SAVE, percent)
                    }
                )
            }

            // COMPLETE is saved before validation. If a later step throws, the checkpoint is left
            // COMPLETE, and updateIfNeeded treats such a checkpoint as no pending work and clears
            // it.
            checkpoint = checkpoint.copy(
                phase = EpgUpdateCheckpoint.Phase.COMPLETE,
                checkpointUpdatedAtEpochMillis = System.currentTimeMillis()
            )
            EpgUpdateCheckpoint.save(applicationContext, EpgStorage.EpgDataSource.SERVER, checkpoint)

            // Validates the stored result as a whole; a failure here goes to the catch below and
            // returns FAILED.
            if (!EpgStorage.hasValidEpgData(applicationContext)) {
                throw IOException("Die übernommenen EPG-Daten konnten nicht erfolgreich geprüft werden.")
            }

            // The next update time comes from the stored programmes; a value of 0 or less counts
            // as failure, so no success schedule is written.
            val nextPlannedUpdateEpochMillis = EpgStorage.calculateNextPlannedUpdateEpochMillis(
                applicationContext,
                EpgStorage.EpgDataSource.SERVER
            )
            if (nextPlannedUpdateEpochMillis <= 0L) {
                throw IOException("Aus den gespeicherten EPG-Programmen konnte kein nächster Aktualisierungstermin ermittelt werden.")
            }
            AppSettingsStorage.saveSuccessfulEpgUpdateSchedule(
                applicationContext,
                EpgStorage.EpgDataSource.SERVER,
                nextPlannedUpdateEpochMillis = nextPlannedUpdateEpochMillis
            )
            Log.d(LOG_TAG, "EPG-Zeitplan gespeichert: nextPlannedUpdateEpochMillis=$nextPlannedUpdateEpochMillis")

            // Cleared only after the schedule is saved, so an interruption before this point still
            // leaves resumable state.
            EpgUpdateCheckpoint.clear(applicationContext, EpgStorage.EpgDataSource.SERVER)

            AppState.markEpgDataAvailable()
            Log.d(LOG_TAG, "EPG-Aktualisierung vollständig erfolgreich.")
            return EpgUpdateResult.SUCCESS
        } catch (error: CancellationException) {
            AppState.markEpgUpdateFailed(existingDataAvailable)
            throw error
        } catch (error: Exception) {
            Log.e(
                LOG_TAG,
                "EPG-Download oder Verarbeitung ist fehlgeschlagen. Vorhandene gültige Daten bleiben unverändert.",
                error
            )
            // Checks the data again so AppState reflects what is stored after the failure. If this
            // check throws, the value read before the update is used instead.
            val validDataAvailable = try {
                EpgStorage.hasValidEpgData(applicationContext)
            } catch (checkError: CancellationException) {
                throw checkError
            } catch (checkError: Exception) {
                Log.e(LOG_TAG, "Vorhandene EPG-Daten konnten nach dem Fehler nicht erneut geprüft werden.", checkError)
                existingDataAvailable
            }
            AppState.markEpgUpdateFailed(validDataAvailable)
            return EpgUpdateResult.FAILED
        }
    }

    /**
     * Reads only the first current value of the DataStore and lets parseUrlList turn the stored
     * setting into a list.
     */
    private suspend fun readEpgUrls(): List<String> {
        val settings = applicationContext.appDataStore.data.first()
        return IptvStorage.parseUrlList(settings[AppPreferenceKeys.IPTV_EPG_URL])
    }

    /**
     * Tries the URLs in order and returns the length reported for the first successful download.
     * Each failure is logged and kept, and when all fail the last error is thrown; an empty list
     * throws IllegalStateException.
     */
    private suspend fun downloadFromEpgUrls(
        epgUrls: List<String>,
        destinationFile: File,
        onUrlUsed: (String) -> Unit
    ): Long {
        var lastError: Exception? = null

        epgUrls.forEachIndexed { index, epgUrl ->
            try {
                // Every attempt writes to the same destination file and reports progress under the
                // DOWNLOAD stage.
                val length = EpgDownloader.download(epgUrl, destinationFile) { progress ->
                    AppState.updateEpgProgress(EpgUpdateStage.DOWNLOAD, progress)
                }
                onUrlUsed(epgUrl)
                // forEachIndexed is inline, so this return leaves downloadFromEpgUrls at once and
                // skips the remaining URLs.
                return length
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                lastError = error
                Log.w(
                    LOG_TAG,
                    "EPG-Download über Adresse ${index + 1}/${epgUrls.size} fehlgeschlagen.",
                    error
                )
            }
        }

        throw lastError ?: IllegalStateException("Keine EPG-Adresse vorhanden.")
    }

    /**
     * Holding the mutex in the companion object shares it across all instances in the process, so
     * both entry points on any instance exclude each other. Mutex is not reentrant, and the code
     * only ever calls tryLock on it.
     */
    private companion object {
        const val LOG_TAG = "EpgRepository"

        // Prozessweiter Lock: Es läuft höchstens eine Server-EPG-Aktualisierung gleichzeitig.
        val updateMutex = Mutex()
    }

    /**
     * ALREADY_RUNNING comes from either lock being taken; MISSING_URL only from an empty URL list;
     * and FAILED from any other caught error.
     */
    enum class EpgUpdateResult {
        SUCCESS,
        NOT_REQUIRED,
        ALREADY_RUNNING,
        MISSING_URL,
        FAILED
    }
}
