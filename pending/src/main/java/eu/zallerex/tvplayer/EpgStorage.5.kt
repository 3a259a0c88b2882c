package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object EpgStorage {

    enum class EpgDataSource {
        SERVER,
        LOCAL
    }

    internal suspend fun rebuildActiveDataOnProcessingThread(
        context: Context,
        resumeSavedIptvChannelIds: Set<String>,
        onIptvChannelSaved: suspend (String) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        val epgDataSource = when (IptvStorage.readChannelListSource(context)) {
            IptvStorage.ChannelListSource.SERVER -> EpgDataSource.SERVER
            IptvStorage.ChannelListSource.LOCAL -> EpgDataSource.LOCAL
        }
        val sourceFiles = listOf(
            sourceDataFile(context, epgDataSource)
        ).filter { sourceFile -> sourceFile.isFile && sourceFile.length() > 0 }
        val indexedSourceFiles = sourceFiles.map { sourceFile ->
            indexSourceDataFile(sourceFile)
        }
        // Returning here happens before the temporary folder is touched, so both the active data
        // and any resumable work stay as they are.
        if (indexedSourceFiles.isEmpty()) {
            Log.w(
                "EpgStorageCheck",
                "Aktiver EPG-Bestand bleibt erhalten, weil keine gültige Quelle verfügbar ist."
            )
            return
        }
        val iptvChannels = IptvChannelListParser.parseCountries(
            IptvStorage.readChannelListJson(context)
        ).flatMap { iptvCountry -> iptvCountry.channels }
        // This is thrown before the temporary folder is cleared, so a resumable run is left
        // intact.
        if (iptvChannels.isEmpty()) {
            throw IOException("Für den EPG-Aufbau sind keine IPTV-Sender vorhanden.")
        }
        val temporaryDirectory = temporaryChannelsDirectory(context)
        val activeDirectory = activeChannelsDirectory(context)
        val backupDirectory = backupChannelsDirectory(context)
        // A resumed run keeps the channels already written to the temporary folder
        withContext(Dispatchers.IO) {
            if (resumeSavedIptvChannelIds.isEmpty()) {
                temporaryDirectory.deleteRecursively()
            }
            temporaryDirectory.mkdirs()
        }

        try {
            val now = System.currentTimeMillis()
            // Programmes are kept up to three days ahead
            val futureLimit = now + 259200000L
            val finalChannels = linkedMapOf<String, EpgChannelPrograms>()
            var storedChannelCount = 0
            iptvChannels.forEachIndexed { index, channel ->
                coroutineContext.ensureActive()
                val playlistDirectory = File(
                    File(temporaryDirectory, playlistStorageKey(channel.channelId)),
                    "channels"
                )
                val temporaryChannelFile = File(playlistDirectory, channelIdFileName(channel.channelId))
                // A channel is skipped on resume only if its id was reported saved, its file is
                // non-empty and the file's metadata matches this channel with a non-blank
                // epgChannelId. Otherwise it is rebuilt and its file overwritten.
                if (channel.channelId in resumeSavedIptvChannelIds && temporaryChannelFile.isFile &&
                    temporaryChannelFile.length() > 0
                ) {
                    // An unreadable file yields null and the channel is rebuilt instead of failing
                    // the run.
                    val temporaryChannel = runCatching {
                        readStoredChannelMetadata(temporaryChannelFile)
                    }.getOrNull()
                    if (temporaryChannel?.channelId == channel.channelId &&
                        temporaryChannel.epgChannelId.isNotBlank()
                    ) {
                        // Stored names are merged with the current channel name, and blank names
                        // are dropped.
                        val resumedChannelNames = buildSet {
                            addAll(temporaryChannel.displayNames)
                            add(channel.channelName)
                        }.filter { it.isNotBlank() }.toSet()
                        // Entries are keyed by epgChannelId, so IPTV channels sharing one keep
                        // only the last entry, while storedChannelCount still counts each write.
                        finalChannels[temporaryChannel.epgChannelId] = EpgChannelPrograms(
                            temporaryChannel.epgChannelId,
                            resumedChannelNames,
                            emptyList()
                        )
                        storedChannelCount += 1
                        Log.d(
                            "EpgStorageCheck",
                            "EPG-Speicher-Resume: bereits sicher gespeicherten Sender übersprungen: " +
                                "channelId=\"${channel.channelId}\", epgChannelId=\"${temporaryChannel.epgChannelId}\", " +
                                "index=${index + 1}/${iptvChannels.size}"
                        )
                        // The loop reports at most 90, leaving 95 and 100 for the index file and
                        // the swap. With 10 channels, index 4 reports 45.
                        onProgress(((index + 1) * 90 / maxOf(iptvChannels.size, 1)).coerceIn(0, 90))
                        EpgProcessingDispatcher.cooperate()
                        return@forEachIndexed
                    }
                }
                // Each source file is searched by channelId, then a non-blank epgChannelId, then
                // the channel name, and the first hit is taken.
                val matchingChannels = indexedSourceFiles.flatMap { indexedSourceFile ->
                    val matchedChannel = resolveIndexedSourceChannel(indexedSourceFile, channel.channelId)
                        ?: channel.epgChannelId.takeIf { epgChannelId -> epgChannelId.isNotBlank() }
                            ?.let { epgChannelId ->
                                resolveIndexedSourceChannel(indexedSourceFile, epgChannelId)
                            }
                        ?: resolveIndexedSourceChannel(indexedSourceFile, channel.channelName)
                    listOfNotNull(matchedChannel?.let { sourceChannel -> indexedSourceFile to sourceChannel })
                }
                val sourceChannelPrograms = matchingChannels.map { (indexedSourceFile, matchedChannel) ->
                    readIndexedSourceChannel(indexedSourceFile, matchedChannel)
                }
                // Programmes stored earlier for this channel supply the older history
                val directFile = directChannelFile(context, channel.channelId)
                val storedPrograms = if (directFile.isFile && directFile.length() > 0) {
                    val storedProgrammes = readStoredChannelProgrammes(directFile)
                    EpgChannelPrograms(
                        storedProgrammes.firstOrNull()?.epgChannelId ?: "",
                        linkedSetOf(channel.channelName),
                        storedProgrammes
                    )
                } else {
                    null
                }
                if (sourceChannelPrograms.isEmpty() && storedPrograms == null) {
                    // Channels with no data report on a 0–99 scale, and nothing is written for
                    // them.
                    onProgress(((index + 1) * 100 / maxOf(iptvChannels.size, 1)).coerceIn(0, 99))
                    return@forEachIndexed
                }
                val catchupDays = channel.catchupDays.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
                val storedHistoryDays = (catchupDays + 1).coerceIn(1, 366)
                // Example: catchupDays "7" gives 8 stored days, so history starts at now minus
                // 691200000 ms. A blank, non-numeric or negative value gives 1 day, and the cap is
                // 366.
                val historyStart = now - storedHistoryDays * 86400000L
                val newProgrammes = linkedMapOf<Pair<Long, Long>, EpgProgramme>()
                sourceChannelPrograms.forEach { sourcePrograms ->
                    sourcePrograms.programmes.forEach { programme ->
                        if (programme.stopEpochMillis > historyStart && programme.startEpochMillis < futureLimit) {
                            newProgrammes[programme.startEpochMillis to programme.stopEpochMillis] = programme
                        }
                    }
                }
                val mergedProgrammes = linkedMapOf<Pair<Long, Long>, EpgProgramme>()
                var restoredOldProgrammes = 0
                (storedPrograms?.programmes ?: emptyList()).forEach { programme ->
                    val timeKey = programme.startEpochMillis to programme.stopEpochMillis
                    if (programme.stopEpochMillis > historyStart && programme.startEpochMillis < futureLimit &&
                        !newProgrammes.containsKey(timeKey)
                    ) {
                        mergedProgrammes[timeKey] = programme
                        restoredOldProgrammes += 1
                    }
                }
                // Source programmes are added last and stored ones with the same start and stop
                // were skipped above, so the source wins for an identical time slot while older
                // stored slots survive.
                mergedProgrammes.putAll(newProgrammes)
                if (mergedProgrammes.isEmpty()) {
                    onProgress(((index + 1) * 100 / maxOf(iptvChannels.size, 1)).coerceIn(0, 99))
                    return@forEachIndexed
                }
                val epgChannelId = sourceChannelPrograms.firstOrNull()?.epgChannelId
                    ?: storedPrograms?.epgChannelId
                    ?: ""
                val displayNames = linkedSetOf<String>()
                sourceChannelPrograms.forEach { sourcePrograms -> displayNames.addAll(sourcePrograms.displayNames) }
                storedPrograms?.displayNames?.let { storedNames -> displayNames.addAll(storedNames) }
                displayNames.add(channel.channelName)
                // Programmes are ordered by start, then stop, so the first and last entries give
                // the span logged below.
                val channelPrograms = EpgChannelPrograms(
                    epgChannelId,
                    displayNames,
                    mergedProgrammes.values.sortedWith(
                        compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis }
                    )
                )
                // This throws only if the folder is still absent after mkdirs.
                if (!playlistDirectory.exists() && !playlistDirectory.mkdirs()) {
                    throw IOException("Der EPG-Listenordner konnte nicht erstellt werden.")
                }
                writeChannelXmlFile(
                    temporaryChannelFile,
                    channel.channelId,
                    channel.channelName,
                    channelPrograms
                )
                // Validation comes before onIptvChannelSaved, so a channel id is reported saved
                // only once its file has passed the check. The resume step relies on that set.
                validateChannelXmlFile(temporaryChannelFile)
                onIptvChannelSaved(channel.channelId)
                // The programmes are on disk now; only the channel entry stays in memory
                finalChannels[epgChannelId] = channelPrograms.copy(programmes = emptyList())
                storedChannelCount += 1
                val firstProgramme = channelPrograms.programmes.firstOrNull()
                val lastProgramme = channelPrograms.programmes.lastOrNull()
                Log.d(
                    "EpgStorageCheck",
                    "EPG-Sender gespeichert und Heap-Referenzen freigegeben: " +
                        "channelId=\"${channel.channelId}\", epgChannelId=\"${channelPrograms.epgChannelId}\", " +
                        "catchupDays=$catchupDays, storedHistoryDays=$storedHistoryDays, " +
                        "newProgrammes=${newProgrammes.size}, restoredOldProgrammes=$restoredOldProgrammes, " +
                        "storedProgrammes=${channelPrograms.programmes.size}, " +
                        "firstStart=${firstProgramme?.startEpochMillis}, lastStop=${lastProgramme?.stopEpochMillis}, " +
                        memoryUsageText()
                )
                onProgress(((index + 1) * 90 / maxOf(iptvChannels.size, 1)).coerceIn(0, 90))
                EpgProcessingDispatcher.cooperate()
            }
            // Throwing here lands in the catch below, which deletes the temporary folder while the
            // active data stays unchanged.
            if (storedChannelCount <= 0 || finalChannels.isEmpty()) {
                throw IOException("Keine EPG-Daten konnten den IPTV-Sendern zugeordnet werden.")
            }
            val finalDataFile = File(temporaryDirectory, "channel_index.dat")
            writeTemporaryData(
                finalDataFile,
                finalChannels.values.toList()
            )
            validateDataFile(finalDataFile)
            onProgress(95)
            // The previous active data becomes the backup and the new data becomes active
            withContext(Dispatchers.IO) {
                // The order matters: the old backup is dropped, the active folder becomes the
                // backup, then the temporary folder becomes active. If the last rename fails, the
                // previous data remains only in the backup folder.
                if (backupDirectory.exists()) {
                    backupDirectory.deleteRecursively()
                }
                if (activeDirectory.exists() && !activeDirectory.renameTo(backupDirectory)) {
                    throw IOException("Der aktive EPG-Bestand konnte nicht gesichert werden.")
                }
                if (!temporaryDirectory.renameTo(activeDirectory)) {
                    throw IOException("Der neue EPG-Bestand konnte nicht aktiviert werden.")
                }
            }
            onProgress(100)
        } catch (exception: Exception) {
            withContext(Dispatchers.IO) {
                temporaryDirectory.deleteRecursively()
            }
            throw exception
        }
    }

}
