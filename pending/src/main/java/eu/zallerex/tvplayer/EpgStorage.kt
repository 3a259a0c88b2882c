package eu.zallerex.tvplayer

import android.content.Context
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object EpgStorage {
    enum class EpgDataSource {
        SERVER,
        LOCAL
    }

    private const val LOG_TAG = "EpgStorageCheck"

    private const val EPG_DIRECTORY_NAME = "epg"

    private const val ACTIVE_DATA_FILE_NAME = "epg_programmes.dat"
    private const val TEMP_DATA_FILE_NAME = "epg_programmes.tmp"

    private const val SERVER_DATA_FILE_NAME = "epg_programmes_server.dat"
    private const val SERVER_TEMP_DATA_FILE_NAME = "epg_programmes_server.tmp"

    private const val LOCAL_DATA_FILE_NAME = "epg_programmes_local.dat"
    private const val LOCAL_TEMP_DATA_FILE_NAME = "epg_programmes_local.tmp"

    private const val TEMP_GZIP_FILE_NAME = "epg_download.tmp.gz"
    private const val SERVER_TEMP_GZIP_FILE_NAME = "epg_download_server.tmp.gz"
    private const val LOCAL_TEMP_GZIP_FILE_NAME = "epg_download_local.tmp.gz"

    private const val ACTIVE_LISTS_DIRECTORY_NAME = "lists"
    private const val TEMP_LISTS_DIRECTORY_NAME = "lists_new"
    private const val BACKUP_LISTS_DIRECTORY_NAME = "lists_old"
    private const val CHANNELS_DIRECTORY_NAME = "channels"
    private const val CHANNEL_FILE_EXTENSION = ".xml"
    private const val CHANNEL_INDEX_FILE_NAME = "channel_index.dat"
    private const val SERVER_STAGING_DIRECTORY_NAME = "source_server_new"
    private const val LOCAL_STAGING_DIRECTORY_NAME = "source_local_new"
    private const val CHANNEL_READ_BUFFER_BYTES = 64 * 1024
    private const val INDEX_READ_BUFFER_BYTES = 256 * 1024

    // How well an EPG channel matched a lookup value; higher values are stronger matches.
    private const val CHANNEL_MATCH_NONE = 0
    /**
     * Display-name matches rank above channel-id matches, and exact matches above normalized ones
     * within each kind.
     */
    private const val CHANNEL_MATCH_NORMALIZED_CHANNEL_ID = 1
    private const val CHANNEL_MATCH_EXACT_CHANNEL_ID = 2
    private const val CHANNEL_MATCH_NORMALIZED_DISPLAY_NAME = 3
    private const val CHANNEL_MATCH_EXACT_DISPLAY_NAME = 4

    private const val COOPERATIVE_PROGRAMME_INTERVAL = 512

    private const val DEFAULT_RANGE_PROGRAMME_LIMIT = 500
    private const val MAX_RANGE_PROGRAMME_LIMIT = 1_000_000
    private const val DEFAULT_UPCOMING_PROGRAMME_LIMIT = 5
    private const val MAX_UPCOMING_PROGRAMME_LIMIT = 100

    private const val MAX_STORED_CATCHUP_DAYS = 366
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
    private const val FUTURE_RETENTION_MILLIS = 3L * 24L * 60L * 60L * 1000L
    private const val NEXT_UPDATE_SAFETY_LEAD_MILLIS = 24L * 60L * 60L * 1000L

    // "EPG1" as a big-endian int
    private const val FILE_MAGIC = 0x45504731
    // "EPJ1" as a big-endian int
    private const val STAGING_JOURNAL_MAGIC = 0x45504A31
    private const val STAGING_JOURNAL_EXTENSION = ".journal"
    private const val STAGING_JOURNAL_VERSION = 1
    private const val MAX_STAGING_JOURNAL_BLOCK_BYTES = 64_000_000
    private const val FILE_VERSION = 2
    private const val MAX_CHANNEL_COUNT = 100_000
    private const val MAX_PROGRAMME_COUNT_PER_CHANNEL = 1_000_000
    private const val MAX_DISPLAY_NAME_COUNT_PER_CHANNEL = 256
    private const val MAX_CHANNEL_NAME_LENGTH = 256
    private const val MAX_TEXT_LENGTH = 4_000_000
    private val writeMutex = Mutex()
    private val validatedStagingJournalLengths = ConcurrentHashMap<String, Long>()

    private val QUALITY_TOKENS = setOf("sd", "hd", "fhd", "fullhd", "uhd", "4k", "8k", "hdr", "hevc")
    private val COUNTRY_SUFFIX_TOKENS = setOf(
        "am", "az", "by", "de", "ee", "eu", "fr", "ge", "il", "kz",
        "lt", "lv", "md", "pl", "ru", "tr", "ua", "uk", "us"
    )
    private val REGEX_CONTROL_CHARACTERS = Regex("[\\p{Cc}\\p{Cf}]+")
    private val REGEX_WHITESPACE = Regex("\\s+")
    private val REGEX_PUNCTUATION_FOR_LOOKUP = Regex("[._\\-/\\\\'\u2019`\u00b4:;,&]+")
    /**
     * Matches a standalone "+<digits>" token, for example "+2" in "Film +2 HD".
     */
    private val REGEX_TIMESHIFT_MARKER = Regex("(^|\\s)\\+\\d+(\\s|\$)")

    /**
     * Lowercased and trimmed only; punctuation and quality tokens still count here.
     */
    private fun exactChannelMatchKey(value: String): String = value.trim().lowercase()

    // Maps each exact and normalized name or channel id to the index of the first channel carrying it.
    private fun buildIndexedSourceChannelLookup(channels: List<IndexedSourceChannel>): IndexedSourceChannelLookup {
        val exactDisplayNames = HashMap<String, Int>()
        val displayNameLookupKeys = HashMap<String, Int>()
        val exactChannelIds = HashMap<String, Int>()
        val channelIdLookupKeys = HashMap<String, Int>()

        // putIfAbsent makes the earliest channel in the list win when two channels share a name,
        // id or lookup key.
        channels.forEachIndexed { index, channel ->
            channel.displayNames.forEach { displayName ->
                exactDisplayNames.putIfAbsent(exactChannelMatchKey(displayName), index)
                buildLookupKeys(displayName).forEach { key ->
                    displayNameLookupKeys.putIfAbsent(key, index)
                }
            }
            exactChannelIds.putIfAbsent(exactChannelMatchKey(channel.epgChannelId), index)
            buildLookupKeys(channel.epgChannelId).forEach { key ->
                channelIdLookupKeys.putIfAbsent(key, index)
            }
        }

        return IndexedSourceChannelLookup(exactDisplayNames, displayNameLookupKeys, exactChannelIds, channelIdLookupKeys)
    }

    suspend fun prepareTemporaryGzipFile(
        context: Context,
        source: EpgDataSource? = null
    ): File = withContext(Dispatchers.IO) {
        val epgDirectory = File(context.filesDir, EPG_DIRECTORY_NAME).apply {
            if (!exists()) {
                mkdirs()
            }
        }

        // Server, local and unspecified downloads each use their own name, so one source never
        // truncates another's file.
        val fileName = when (source) {
            EpgDataSource.LOCAL -> LOCAL_TEMP_GZIP_FILE_NAME
            EpgDataSource.SERVER -> SERVER_TEMP_GZIP_FILE_NAME
            null -> TEMP_GZIP_FILE_NAME
        }

        // Any leftover file is removed, so the caller always starts from an empty file.
        File(epgDirectory, fileName).apply {
            if (exists()) {
                delete()
            }
            createNewFile()
        }
    }

    suspend fun prepareTemporaryDataFile(
        context: Context,
        source: EpgDataSource? = null
    ): File = withContext(Dispatchers.IO) {
        val epgDirectory = File(context.filesDir, EPG_DIRECTORY_NAME).apply {
            if (!exists()) {
                mkdirs()
            }
        }

        val fileName = when (source) {
            EpgDataSource.LOCAL -> LOCAL_TEMP_DATA_FILE_NAME
            EpgDataSource.SERVER -> SERVER_TEMP_DATA_FILE_NAME
            null -> TEMP_DATA_FILE_NAME
        }

        File(epgDirectory, fileName).apply {
            if (exists()) {
                delete()
            }
            createNewFile()
        }
    }

    suspend fun hasValidEpgData(context: Context): Boolean = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "$EPG_DIRECTORY_NAME/$ACTIVE_DATA_FILE_NAME")
        val activeListsDirectory = File(context.filesDir, EPG_DIRECTORY_NAME).resolve(ACTIVE_LISTS_DIRECTORY_NAME)
        // Data counts as present only when the active file is non-empty and both channel index
        // files exist.
        file.isFile &&
            file.length() > 0L &&
            File(activeListsDirectory.resolve(CHANNELS_DIRECTORY_NAME), CHANNEL_INDEX_FILE_NAME).isFile &&
            File(activeListsDirectory, CHANNEL_INDEX_FILE_NAME).isFile
    }

    suspend fun writeTemporaryData(
        temporaryFile: File,
        channelPrograms: List<EpgChannelPrograms>,
        onProgress: (Int) -> Unit = {}
    ) = withContext(EpgProcessingDispatcher.dispatcher) {
        // One mutex guards every write in this object, so temporary files and staging journals are
        // never written concurrently.
        writeMutex.withLock {
            DataOutputStream(BufferedOutputStream(temporaryFile.outputStream())).use { output ->
                require(channelPrograms.size <= MAX_CHANNEL_COUNT) {
                    "EPG enthält zu viele Kanäle: ${channelPrograms.size}"
                }

                output.writeInt(FILE_MAGIC)
                output.writeVersionedInt(FILE_VERSION)
                // The channel count is written up front. A require failure on a later channel
                // aborts the write, so the file is complete only when this method returns
                // normally.
                output.writeVersionedInt(channelPrograms.size)

                var processed = 0
                channelPrograms.forEach { channel ->
                    val epgChannelId = channel.epgChannelId.normalized()
                    require(epgChannelId.isNotBlank()) {
                        "EPG-Kanal ohne channel.id wurde nicht gespeichert."
                    }

                    // Blank names are dropped after normalization, and the per-channel limit
                    // counts only what remains.
                    val displayNames = channel.displayNames
                        .asSequence()
                        .map { it.normalized() }
                        .filter { it.isNotBlank() }
                        .toList()

                    val missingMetadata = channel.missingMetadata
                    val receivedProgrammes = channel.programmes

                    require(displayNames.size <= MAX_DISPLAY_NAME_COUNT_PER_CHANNEL) {
                        "EPG-Kanal enthält zu viele Anzeigenamen: $epgChannelId"
                    }
                    require(receivedProgrammes.size <= MAX_PROGRAMME_COUNT_PER_CHANNEL) {
                        "EPG-Kanal enthält zu viele Programme: $epgChannelId"
                    }

                    output.writeNormalizedUtf(epgChannelId, MAX_CHANNEL_NAME_LENGTH)
                    output.writeBoolean(missingMetadata)

                    // Names are written only when metadata is present, so a reader must read the
                    // flag before deciding whether a name count follows.
                    if (!missingMetadata) {
                        output.writeVersionedInt(displayNames.size)
                        displayNames.forEach { value ->
                            output.writeNormalizedUtf(value, MAX_CHANNEL_NAME_LENGTH)
                        }
                    }

                    output.writePayloadLengthAndProgrammes(
                        programmes = receivedProgrammes,
                        rawIptvTimestamps = false
                    )

                    processed++
                    if (processed % COOPERATIVE_PROGRAMME_INTERVAL == 0) {
                        currentCoroutineContext().ensureActive()
                        onProgress(processed)
                    }
                }

                output.flush()
            }

            // Checked after the stream is closed, so a cancelled caller gets a
            // CancellationException even if the file is fully written.
            currentCoroutineContext().ensureActive()
        }
    }

    suspend fun prepareSourceStagingDirectory(
        context: Context,
        source: EpgDataSource,
        resumeExisting: Boolean = false
    ): File = withContext(EpgProcessingDispatcher.dispatcher) {
        writeMutex.withLock {
            val stagingDirectoryName = when (source) {
                EpgDataSource.SERVER -> SERVER_STAGING_DIRECTORY_NAME
                EpgDataSource.LOCAL -> LOCAL_STAGING_DIRECTORY_NAME
            }
            val directory = File(File(context.filesDir, EPG_DIRECTORY_NAME), stagingDirectoryName).absoluteFile
            // With resumeExisting, earlier staged journals are kept so appends continue; otherwise
            // the whole directory is wiped first.
            if (!resumeExisting && directory.exists() && !directory.deleteRecursively()) {
                throw IOException("EPG-Stagingverzeichnis konnte nicht entfernt werden: ${directory.absolutePath}")
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw IOException("EPG-Stagingverzeichnis konnte nicht angelegt werden: ${directory.absolutePath}")
            }
            directory
        }
    }

    fun buildIptvChannelMatchIndex(iptvChannels: List<IptvChannel>): IptvChannelMatchIndex {
        val exact = LinkedHashMap<String, LinkedHashMap<String, IptvChannel>>()
        val lookup = LinkedHashMap<String, LinkedHashMap<String, IptvChannel>>()

        // Inner maps are keyed by trimmed channelId, so a channel reachable through several of its
        // values is listed once per key. A later channel with the same id replaces the earlier one
        // but keeps its position.
        iptvChannels.forEach { channel ->
            val uniqueKey = channel.channelId.trim()
            // Channels with a blank channelId cannot be deduplicated or given a file name, so they
            // are never indexed.
            if (uniqueKey.isBlank()) return@forEach

            sequenceOf(channel.epgChannelId, channel.channelName, channel.channelId).forEach { value ->
                val trimmed = value.trim()
                if (trimmed.isBlank()) return@forEach

                exact.getOrPut(trimmed.lowercase()) { LinkedHashMap() }[uniqueKey] = channel
                buildLookupKeys(trimmed).forEach { key ->
                    lookup.getOrPut(key) { LinkedHashMap() }[uniqueKey] = channel
                }
            }
        }

        return IptvChannelMatchIndex(
            exactChannelsByValue = exact.mapValues { it.value.values.toList() },
            channelsByLookupKey = lookup.mapValues { it.value.values.toList() }
        )
    }

    private fun matchingIptvChannels(
        matchIndex: IptvChannelMatchIndex,
        source: EpgChannelPrograms
    ): List<IptvChannel> {
        // Keyed like the index, so a channel found through several names appears once. Order
        // follows discovery: display names before the EPG channel id.
        val matches = LinkedHashMap<String, IptvChannel>()

        fun collectMatches(value: String) {
            val trimmed = value.trim()
            if (trimmed.isBlank()) return

            matchIndex.exactChannelsByValue[trimmed.lowercase()].orEmpty()
                .forEach { channel -> matches[channel.channelId.trim()] = channel }

            buildLookupKeys(trimmed).forEach { key ->
                matchIndex.channelsByLookupKey[key].orEmpty()
                    .forEach { channel -> matches[channel.channelId.trim()] = channel }
            }
        }

        source.displayNames.forEach { collectMatches(it) }
        collectMatches(source.epgChannelId)
        return matches.values.toList()
    }

    suspend fun stageSourceChannel(
        stagingDirectory: File,
        matchIndex: IptvChannelMatchIndex,
        channelPrograms: EpgChannelPrograms
    ) = withContext(EpgProcessingDispatcher.dispatcher) {
        writeMutex.withLock {
            val matchingChannels = matchingIptvChannels(matchIndex, channelPrograms)
            // EPG channels that match no IPTV channel leave nothing in the staging directory.
            if (matchingChannels.isEmpty()) return@withLock

            matchingChannels.forEach { channel ->
                currentCoroutineContext().ensureActive()

                val targetFile = stagingDirectory.resolve(
                    channel.channelId.trim() + CHANNEL_FILE_EXTENSION
                )
                // A channel whose file would land outside the staging directory is skipped without
                // error, and the other matches are still staged.
                if (!isInsideDirectory(stagingDirectory, targetFile)) return@forEach
                val journalFile = File(targetFile.path + STAGING_JOURNAL_EXTENSION)
                migrateLegacyStagedChannelToJournalIfNeeded(
                    targetFile = targetFile,
                    journalFile = journalFile,
                    channelId = channelPrograms.epgChannelId,
                    displayNames = channelPrograms.displayNames
                )
                appendProgrammesToStagingJournal(
                    journalFile,
                    channelPrograms.epgChannelId,
                    channelPrograms.displayNames,
                    channelPrograms.programmes
                )
            }
        }
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        val base = directory.canonicalFile.toPath()
        val candidate = file.canonicalFile.toPath()
        // Both paths are canonical, so a channel id such as "../x" that escapes the directory
        // fails here. Path.startsWith compares whole name elements, so a sibling like
        // "source_server_new2" is not inside "source_server_new". The directory itself is rejected
        // too.
        return candidate != base && candidate.startsWith(base)
    }

    // Moves the programmes of an older staged channel file into the append journal and deletes the old file.
    private suspend fun migrateLegacyStagedChannelToJournalIfNeeded(
        targetFile: File,
        journalFile: File,
        channelId: String,
        displayNames: Set<String>
    ) {
        // Migration runs only once per channel: after a journal exists, any older file is ignored.
        // An empty older file is left as it is.
        if (journalFile.isFile || !targetFile.isFile || targetFile.length() <= 0L) return

        // The older file must hold this exact EPG channel id; otherwise staging stops with an
        // IOException rather than silently dropping its programmes.
        val legacy = readDataFile(targetFile, null)
            .firstOrNull { it.epgChannelId == channelId }
            ?: throw IOException("Eine vorhandene EPG-Stagingdatei konnte nicht in das Append-Journal übernommen werden.")
        // Incoming names come first, then the older file's names. The LinkedHashSet drops
        // duplicates and keeps the first occurrence.
        val mergedDisplayNames = (displayNames + legacy.displayNames).toCollection(LinkedHashSet())
        appendProgrammesToStagingJournal(journalFile, channelId, mergedDisplayNames, legacy.programmes)
        // Deleted only after the append returned normally; if the append throws, the older file
        // remains.
        deleteFileIfExists(targetFile)
    }

}
