/*
 * Keeps the app's programme guide on disk. Downloaded programme data is stored per source in a
 * length-prefixed binary file. From the source that the channel list selects, the code rebuilds a
 * tree with one XML file per IPTV channel plus a channel index without programmes, and swaps that
 * tree in as the active set. Source data arrives either as whole lists through replaceSourceData
 * or channel by channel through stageSourceChannel; the staged journals are later turned into
 * single-channel files, concatenated and committed by replaceSourceDataFromStaging. The replace,
 * clear and staging entry points serialise on writeMutex and write to a temporary file or
 * directory that is validated before it replaces the target. Readers ask the server repository
 * first when the channel list comes from the server, and otherwise locate a channel file by id, by
 * file name or by fuzzy name keys from buildLookupKeys.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import android.util.Xml
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileFilter
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * Holds every EPG path, binary and XML format, matching rule and the shared write lock. Its only
 * mutable state is writeMutex and the journal length cache, and both are process-wide.
 */
object EpgStorage {
    /**
     * Selects which per-source data file, temporary file, download file and staging directory a
     * call uses. SERVER and LOCAL data are kept side by side, and the channel list setting decides
     * which one feeds the active rebuild.
     */
    enum class EpgDataSource {
        SERVER,
        LOCAL
    }

    private const val LOG_TAG = "EpgStorageCheck"

    private const val EPG_DIRECTORY_NAME = "epg"

    private const val ACTIVE_DATA_FILE_NAME = "epg_programmes.dat"
    /**
     * Each .tmp name is the write target that prepareTemporaryDataFile hands out; replaceDataFile
     * later renames it over the .dat name of the same source.
     */
    private const val TEMP_DATA_FILE_NAME = "epg_programmes.tmp"

    private const val SERVER_DATA_FILE_NAME = "epg_programmes_server.dat"
    private const val SERVER_TEMP_DATA_FILE_NAME = "epg_programmes_server.tmp"

    private const val LOCAL_DATA_FILE_NAME = "epg_programmes_local.dat"
    private const val LOCAL_TEMP_DATA_FILE_NAME = "epg_programmes_local.tmp"

    /**
     * These are the download targets handed out by prepareTemporaryGzipFile. deleteTemporaryFiles
     * and deleteAllEpgEntries remove them by literal strings, and those strings must stay equal to
     * these names.
     */
    private const val TEMP_GZIP_FILE_NAME = "epg_download.tmp.gz"
    private const val SERVER_TEMP_GZIP_FILE_NAME = "epg_download_server.tmp.gz"
    private const val LOCAL_TEMP_GZIP_FILE_NAME = "epg_download_local.tmp.gz"

    private const val ACTIVE_LISTS_DIRECTORY_NAME = "lists"
    private const val TEMP_LISTS_DIRECTORY_NAME = "lists_new"
    private const val BACKUP_LISTS_DIRECTORY_NAME = "lists_old"
    private const val CHANNELS_DIRECTORY_NAME = "channels"
    private const val CHANNEL_FILE_EXTENSION = ".xml"
    private const val CHANNEL_INDEX_FILE_NAME = "channel_index.dat"
    /**
     * These must match the names in sourceStagingDirectory, which the temporary-file and
     * full-clear routines use to find and delete the same directories.
     */
    private const val SERVER_STAGING_DIRECTORY_NAME = "source_server_new"
    private const val LOCAL_STAGING_DIRECTORY_NAME = "source_local_new"
    /**
     * The first buffer serves reading one channel's programmes after a seek into a source file.
     * The second serves the single sequential pass that indexes a whole source file.
     */
    private const val CHANNEL_READ_BUFFER_BYTES = 64 * 1024
    private const val INDEX_READ_BUFFER_BYTES = 256 * 1024

    // How well an EPG channel matched a lookup value; higher values are stronger matches.
    private const val CHANNEL_MATCH_NONE = 0
    private const val CHANNEL_MATCH_NORMALIZED_CHANNEL_ID = 1
    private const val CHANNEL_MATCH_EXACT_CHANNEL_ID = 2
    private const val CHANNEL_MATCH_NORMALIZED_DISPLAY_NAME = 3
    private const val CHANNEL_MATCH_EXACT_DISPLAY_NAME = 4

    /**
     * Programme loops yield when index % 512 == 0, so they yield at programmes 0, 512, 1024 and so
     * on. A channel with 1,000 programmes therefore yields twice inside its loop, plus once after
     * it where the writer does so.
     */
    private const val COOPERATIVE_PROGRAMME_INTERVAL = 512

    private const val DEFAULT_RANGE_PROGRAMME_LIMIT = 500
    /**
     * This is the upper clamp for the caller's programmeLimit in
     * readProgrammesForChannelInTimeRange. It has the same value as the per-channel programme cap.
     */
    private const val MAX_RANGE_PROGRAMME_LIMIT = 1_000_000
    /**
     * These are the default and the clamp for the number of upcoming programmes in a
     * ProgrammeWindow. A request for 500 yields at most 100, and a negative request yields none.
     */
    private const val DEFAULT_UPCOMING_PROGRAMME_LIMIT = 5
    private const val MAX_UPCOMING_PROGRAMME_LIMIT = 100

    /**
     * This is the ceiling for the history kept per channel during a rebuild. The kept history is
     * the catch-up days plus one, clamped to 1..366 days.
     */
    private const val MAX_STORED_CATCHUP_DAYS = 366
    private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
    /**
     * During a rebuild, a programme is kept only if it starts before the rebuild time plus this
     * span; later ones are dropped from the active channel files.
     */
    private const val FUTURE_RETENTION_MILLIS = 3L * 24L * 60L * 60L * 1000L
    /**
     * This is subtracted from the earliest channel end found by nextPlannedUpdateEpochMillis, so
     * the planned update falls one day before the first channel runs out of data.
     */
    private const val NEXT_UPDATE_SAFETY_LEAD_MILLIS = 24L * 60L * 60L * 1000L

    // "EPG1" as a big-endian int
    private const val FILE_MAGIC = 0x45504731
    // "EPJ1" as a big-endian int
    private const val STAGING_JOURNAL_MAGIC = 0x45504A31
    /**
     * The suffix is appended to the full staged file name. Channel "abc" therefore journals into
     * "abc.xml.journal", and finalizing strips only this suffix to get back "abc.xml".
     */
    private const val STAGING_JOURNAL_EXTENSION = ".journal"
    private const val STAGING_JOURNAL_VERSION = 1
    private const val MAX_STAGING_JOURNAL_BLOCK_BYTES = 64_000_000
    private const val FILE_VERSION = 2
    /**
     * Counts read from a file are checked against these limits before any loop or ArrayList is
     * sized by them. A channel count outside 0..100,000 or a programme count outside 0..1,000,000
     * is rejected as invalid.
     */
    private const val MAX_CHANNEL_COUNT = 100_000
    private const val MAX_PROGRAMME_COUNT_PER_CHANNEL = 1_000_000
    private const val MAX_DISPLAY_NAME_COUNT_PER_CHANNEL = 256
    private const val MAX_CHANNEL_NAME_LENGTH = 256
    private const val MAX_TEXT_LENGTH = 4_000_000
    /**
     * This lock guards source replacement, staging and full clears. Kotlin's Mutex is not
     * reentrant, so code that holds it must not call another entry point here that locks it again.
     */
    private val writeMutex = Mutex()
    /**
     * Maps a journal's absolute path to its length right after this process last appended to it. A
     * journal whose current length differs, for example after a restart or an interrupted write,
     * is repaired and its header rechecked before the next append.
     */
    private val validatedStagingJournalLengths = ConcurrentHashMap<String, Long>()

    /**
     * These whole tokens are dropped by removeQualityTokens, so "news 24 hd" and "news 24 fhd"
     * both also yield the key "news 24". Tokens are only removed as whole words, so "hdtv" stays.
     */
    private val QUALITY_TOKENS = setOf("sd", "hd", "fhd", "fullhd", "uhd", "4k", "8k", "hdr", "hevc")
    /**
     * These two-letter tokens are stripped only from the end of a key, and repeatedly. "music tv
     * uk us" becomes "music tv", while "uk music" keeps its leading token.
     */
    private val COUNTRY_SUFFIX_TOKENS = setOf(
        "am", "az", "by", "de", "ee", "eu", "fr", "ge", "il", "kz",
        "lt", "lv", "md", "pl", "ru", "tr", "ua", "uk", "us"
    )
    /**
     * Unicode control (Cc) and format (Cf) characters, such as zero-width joiners, become spaces
     * before whitespace is collapsed, so invisible characters do not split otherwise equal names.
     */
    private val REGEX_CONTROL_CHARACTERS = Regex("[\\p{Cc}\\p{Cf}]+")
    private val REGEX_WHITESPACE = Regex("\\s+")
    /**
     * This matches runs of dots, underscores, dashes, slashes, backslashes, apostrophe variants,
     * colons, semicolons, commas and ampersands. buildLookupKeys turns each run into one space, so
     * "news-24" also yields "news 24".
     */
    private val REGEX_PUNCTUATION_FOR_LOOKUP = Regex("[._\\-/\\\\'\u2019`\u00b4:;,&]+")
    /**
     * Matches a standalone "+N" token at the start, middle or end of a key, as in "cinema +2".
     * Keys that carry such a token get no token-sorted variants.
     */
    private val REGEX_TIMESHIFT_MARKER = Regex("(^|\\s)\\+\\d+(\\s|\$)")

    /**
     * Exact matching ignores surrounding space and case only. Unlike normalizedLookupKey, it
     * applies no Unicode normalisation and does not collapse inner whitespace.
     */
    private fun exactChannelMatchKey(value: String): String = value.trim().lowercase()

    // Maps each exact and normalized name or channel id to the index of the first channel carrying it.
    private fun buildIndexedSourceChannelLookup(channels: List<IndexedSourceChannel>): IndexedSourceChannelLookup {
        val exactDisplayNames = HashMap<String, Int>()
        val displayNameLookupKeys = HashMap<String, Int>()
        val exactChannelIds = HashMap<String, Int>()
        val channelIdLookupKeys = HashMap<String, Int>()

        // putIfAbsent keeps the first channel for a shared key. If two channels in the file both
        // carry the display name "news", a lookup by "news" resolves to the one that appears
        // earlier in the file.
        channels.forEachIndexed { index, channel ->
            channel.displayNames.forEach { displayName ->
                exactDisplayNames.putIfAbsent(exactChannelMatchKey(displayName), index)
                buildLookupKeys(displayName).forEach { key ->
                    displayNameLookupKeys.putIfAbsent(key, index)
                }
            }
            // Channel ids get their own maps so that resolveIndexedSourceChannel can rank every
            // display-name hit above any id hit.
            exactChannelIds.putIfAbsent(exactChannelMatchKey(channel.epgChannelId), index)
            buildLookupKeys(channel.epgChannelId).forEach { key ->
                channelIdLookupKeys.putIfAbsent(key, index)
            }
        }

        return IndexedSourceChannelLookup(exactDisplayNames, displayNameLookupKeys, exactChannelIds, channelIdLookupKeys)
    }

    /**
     * Returns an empty, freshly created file for a download and deletes any leftover at that path
     * first. A null source selects the shared name that is not tied to SERVER or LOCAL.
     */
    suspend fun prepareTemporaryGzipFile(
        context: Context,
        source: EpgDataSource? = null
    ): File = withContext(Dispatchers.IO) {
        // The mkdirs result is not checked here; if the directory is still missing, createNewFile
        // below throws an IOException.
        val epgDirectory = File(context.filesDir, EPG_DIRECTORY_NAME).apply {
            if (!exists()) {
                mkdirs()
            }
        }

        val fileName = when (source) {
            EpgDataSource.LOCAL -> LOCAL_TEMP_GZIP_FILE_NAME
            EpgDataSource.SERVER -> SERVER_TEMP_GZIP_FILE_NAME
            null -> TEMP_GZIP_FILE_NAME
        }

        File(epgDirectory, fileName).apply {
            if (exists()) {
                delete()
            }
            createNewFile()
        }
    }

    /**
     * Works like prepareTemporaryGzipFile but for the binary data file. replaceSourceData and
     * replaceSourceDataFromStaging write into the returned file and then commit it over
     * sourceDataFile for the same source.
     */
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

    /**
     * Prüft, ob die aktive EPG-Datenbasis auf dem Gerät vorliegt.
     *
     * Gültig ist sie, wenn mindestens eine nicht leere Kanaldatei vorhanden ist und die erste davon
     * die Prüfung besteht. Der Hauptindex wird ebenfalls geprüft, fließt aber nur in die
     * Diagnoseausgabe ein.
     *
     * Die Diagnoseinformation gibt den Prüfpfad, die Anzahl relevanter Dateien sowie den Fehler aus.
     */
    suspend fun hasValidEpgData(context: Context): Boolean = withContext(Dispatchers.IO) {
        // The index is the channel_index.dat inside lists/. It holds channel ids and names without
        // programmes and is written by rebuildActiveDataOnProcessingThread.
        val dataFile = EpgStorage.activeChannelIndexFile(context)
        val activeDirectory = EpgStorage.activeChannelsDirectory(context)
        val listDirectories = activeDirectory.listFiles().orEmpty()
            .filter(File::isDirectory)
        val channelDirectories = listDirectories
            .map { listDirectory -> File(listDirectory, "channels") }
            .filter(File::isDirectory)
        val channelFiles = channelDirectories
            .flatMap { channelDirectory ->
                channelDirectory.listFiles { file ->
                    file.isFile && file.name.endsWith(".xml")
                }?.toList().orEmpty()
            }
        // Zero-byte files do not count as data and are never validated.
        val nonEmptyChannelFiles = channelFiles.filter { file -> file.length() > 0L }
        val dataExists = activeDirectory.isDirectory
            && channelDirectories.isNotEmpty()
            && nonEmptyChannelFiles.isNotEmpty()
        var indexValid = false
        var firstChannelFileValid = false
        var validationError: String? = null

        try {
            if (dataFile.isFile && dataFile.length() > 0L) {
                EpgStorage.validateDataFile(dataFile)
                indexValid = true
            }
            // Only the first non-empty file in listing order is parsed, so a broken file elsewhere
            // does not make the result false. The index is validated earlier in the same try
            // block. An index that fails validation therefore ends the block before the channel
            // file is checked, which leaves firstChannelFileValid false and the result false.
            firstChannelFileValid = nonEmptyChannelFiles.firstOrNull()
                ?.also { file -> EpgStorage.validateStoredChannelFile(file) } != null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            validationError = error.message?.trim().orEmpty()
                .ifEmpty { error::class.java.simpleName }
        }

        // The result needs lists/ to be a directory holding at least one non-empty channel file,
        // and that first file must pass validation.
        val valid = dataExists && firstChannelFileValid
        Log.d(
            "EpgStorageCheck",
            buildString {
                append("activePath=")
                append(activeDirectory.absolutePath)
                append(", listsDirectoryExists=")
                append(activeDirectory.isDirectory)
                append(", listDirectoryCount=")
                append(listDirectories.size)
                append(", channelDirectoryCount=")
                append(channelDirectories.size)
                append(", channelFileCount=")
                append(channelFiles.size)
                append(", nonEmptyChannelFileCount=")
                append(nonEmptyChannelFiles.size)
                append(", firstChannelFileValid=")
                append(firstChannelFileValid)
                append(", indexPath=")
                append(dataFile.absolutePath)
                append(", indexExists=")
                append(dataFile.isFile)
                append(", indexSizeBytes=")
                append(if (dataFile.isFile) dataFile.length() else 0L)
                append(", indexValid=")
                append(indexValid)
                append(", valid=")
                append(valid)
                if (validationError != null) {
                    append(", error=")
                    append(validationError)
                }
            }
        )

        valid
    }

    suspend fun writeTemporaryData(
        temporaryFile: File,
        channelPrograms: List<EpgChannelPrograms>,
        onProgress: (Int) -> Unit = {}
    ) = withContext(EpgProcessingDispatcher.dispatcher) {
        onProgress(0)

        // Normalisation drops channels whose id is empty or an ignored placeholder. It also drops
        // programmes whose start is not positive or whose stop is not after the start.
        val normalized = channelPrograms.mapNotNull {
            currentCoroutineContext().ensureActive()
            EpgStorage.normalizeChannelPrograms(it)
        }

        // Grouping merges entries that share an EPG channel id. Their names are unioned and their
        // programme lists concatenated, with no removal of programmes that have the same times.
        val programsByChannel = normalized
            .groupBy { it.epgChannelId }

        val channels = programsByChannel.mapNotNull { (channelId, list) ->
            currentCoroutineContext().ensureActive()

            val safeChannelId = channelId.trim()
                .take(256)

            if (safeChannelId.isEmpty() || EpgStorage.isIgnoredEpgChannelId(safeChannelId)) {
                return@mapNotNull null
            }

            // Display names keep first-seen order, with at most 256 entries, each trimmed and cut
            // to 256 characters. The channel id is appended only if room is left, so a channel
            // that already has 256 names of its own gets no id alias.
            val displayNames = linkedSetOf<String>()
            list.flatMap { it.displayNames }.forEach { displayName ->
                if (displayNames.size >= 256) return@forEach
                displayName.trim()
                    .take(256)
                    .takeIf { it.isNotBlank() }
                    ?.let(displayNames::add)
            }
            if (displayNames.size < 256) {
                displayNames.add(safeChannelId)
            }

            // Each channel's programmes are stored ordered by start and then by stop. The window
            // and range readers scan them in this order.
            EpgChannelPrograms(
                epgChannelId = safeChannelId,
                displayNames = displayNames,
                programmes = list
                    .flatMap { it.programmes }
                    .sortedWith(compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis })
            )
        }.sortedBy { program ->
            val primaryName = program.displayNames.firstOrNull().orEmpty()
            // Channels are ordered by their normalised first display name, or by their id when
            // that name is blank.
            EpgStorage.normalizedLookupKey(primaryName.ifBlank { program.epgChannelId })
        }

        // The limit is checked after grouping. For example, 150,000 input entries that collapse
        // into 90,000 distinct ids still pass.
        if (channels.size > MAX_CHANNEL_COUNT) {
            throw IOException("Die Anzahl der EPG-Sender überschreitet das erlaubte Limit.")
        }

        val parent = temporaryFile.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw IOException("Das private EPG-Verzeichnis konnte nicht erstellt werden.")
        }
        EpgStorage.deleteFileIfExists(temporaryFile)
        try {
            // Per channel, the writer stores the id string, an int name count and the names, then
            // an int programme count. Each programme is two longs for start and stop followed by
            // four strings. Every string is an int byte length followed by UTF-8 bytes.
            DataOutputStream(BufferedOutputStream(FileOutputStream(temporaryFile))).use { output ->
                // Header: magic number, format version, channel count
                output.writeInt(FILE_MAGIC)
                output.writeInt(CACHE_FORMAT_VERSION)
                output.writeInt(channels.size)

                channels.forEachIndexed { index, channel ->
                    currentCoroutineContext().ensureActive()
                    EpgStorage.writeString(output, channel.epgChannelId)
                    // With 3 channels the reported progress is 33, 66 and then 99 instead of 100.
                    // The value 100 is reported only after validateDataFile has accepted the
                    // finished file.
                    val progress = (((index + 1) * 100) / channels.size.coerceAtLeast(1)).coerceIn(0, 99)
                    onProgress(progress)

                    // The trimming, blank filter, de-duplication and 256 cap are applied again on
                    // write, so the written count always passes validateDisplayNameCount.
                    val displayNames = channel.displayNames
                        .map { it.trim().take(256) }
                        .filter(String::isNotBlank)
                        .distinct()
                        .take(256)
                    output.writeInt(displayNames.size)
                    displayNames.forEach { EpgStorage.writeString(output, it) }

                    // This check runs only when its channel is reached, so earlier channels may
                    // already be in the file when it throws. The catch below deletes that partial
                    // file.
                    if (channel.programmes.size > MAX_PROGRAMME_COUNT_PER_CHANNEL) {
                        throw IOException("Die Anzahl der Programme für den EPG-Sender ${channel.epgChannelId} überschreitet das erlaubte Limit.")
                    }
                    output.writeInt(channel.programmes.size)
                    channel.programmes.forEachIndexed { programIndex, programme ->
                        currentCoroutineContext().ensureActive()
                        output.writeLong(programme.startEpochMillis)
                        output.writeLong(programme.stopEpochMillis)
                        EpgStorage.writeString(output, programme.title)
                        EpgStorage.writeString(output, programme.description)
                        EpgStorage.writeString(output, programme.titleLanguage)
                        EpgStorage.writeString(output, programme.descriptionLanguage)
                        if (programIndex % COOPERATIVE_PROGRAMME_INTERVAL == 0) EpgProcessingDispatcher.cooperate()
                    }
                    EpgProcessingDispatcher.cooperate()
                }
                output.flush()
            }
            // The written file is read back in full. A disagreement between this writer and the
            // validator therefore surfaces here, before any commit can use the file.
            EpgStorage.validateDataFile(temporaryFile)
            onProgress(100)
        } catch (e: CancellationException) {
            EpgStorage.deleteFileIfExists(temporaryFile)
            throw e
        } catch (e: Exception) {
            EpgStorage.deleteFileIfExists(temporaryFile)
            throw e
        }
    }

    suspend fun prepareSourceStagingDirectory(
        context: Context,
        source: EpgDataSource,
        resumeExisting: Boolean = false
    ): File = withContext(EpgProcessingDispatcher.dispatcher) {
        // This runs under writeMutex so the directory cannot be wiped while a stageSourceChannel
        // call, which takes the same lock, is appending journals into it.
        writeMutex.withLock {
            val stagingDirectoryName = when (source) {
                EpgDataSource.SERVER -> SERVER_STAGING_DIRECTORY_NAME
                EpgDataSource.LOCAL -> LOCAL_STAGING_DIRECTORY_NAME
            }
            val directory = File(File(context.filesDir, EPG_DIRECTORY_NAME), stagingDirectoryName).absoluteFile
            // With resumeExisting false, staging starts from an empty directory. With true, the
            // journals and finalized files from an interrupted run are kept so staging can
            // continue.
            if (!resumeExisting && directory.exists() && !directory.deleteRecursively()) {
                throw IOException("EPG-Stagingverzeichnis konnte nicht entfernt werden: ${directory.absolutePath}")
            }
            if (!directory.exists() && !directory.mkdirs()) {
                throw IOException("EPG-Stagingverzeichnis konnte nicht angelegt werden: ${directory.absolutePath}")
            }
            directory
        }
    }

    /**
     * Indexes each IPTV channel under its EPG id, its name and its channel id. Each value is
     * stored both as a trimmed, lowercased exact key and as every buildLookupKeys variant.
     * Channels with a blank channel id are left out.
     */
    fun buildIptvChannelMatchIndex(iptvChannels: List<IptvChannel>): IptvChannelMatchIndex {
        val exact = LinkedHashMap<String, LinkedHashMap<String, IptvChannel>>()
        val lookup = LinkedHashMap<String, LinkedHashMap<String, IptvChannel>>()

        iptvChannels.forEach { channel ->
            val uniqueKey = channel.channelId.trim()
            if (uniqueKey.isBlank()) return@forEach

            sequenceOf(channel.epgChannelId, channel.channelName, channel.channelId).forEach { value ->
                val trimmed = value.trim()
                if (trimmed.isBlank()) return@forEach

                // The inner maps are keyed by the trimmed channel id, so a channel reached through
                // several of its own values is listed once per key. A later channel with the same
                // id replaces the earlier entry but keeps its position.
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

    /**
     * Returns every IPTV channel that the source channel's display names or its EPG id reach,
     * either exactly or through a shared lookup key. The result is in first-found order, with no
     * duplicates by channel id.
     */
    private fun matchingIptvChannels(
        matchIndex: IptvChannelMatchIndex,
        source: EpgChannelPrograms
    ): List<IptvChannel> {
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

        // Display names are tried before the EPG id. This affects only the order of the result,
        // not which channels are included.
        source.displayNames.forEach { collectMatches(it) }
        collectMatches(source.epgChannelId)
        return matches.values.toList()
    }

    /**
     * Appends one source channel's programmes to the journal of each IPTV channel it matches. One
     * EPG channel can therefore feed several IPTV channels, and a channel that matches nothing
     * writes nothing.
     */
    suspend fun stageSourceChannel(
        stagingDirectory: File,
        matchIndex: IptvChannelMatchIndex,
        channelPrograms: EpgChannelPrograms
    ) = withContext(EpgProcessingDispatcher.dispatcher) {
        writeMutex.withLock {
            val matchingChannels = matchingIptvChannels(matchIndex, channelPrograms)
            if (matchingChannels.isEmpty()) return@withLock

            matchingChannels.forEach { channel ->
                currentCoroutineContext().ensureActive()

                // The file name is the raw trimmed channel id, not the safePathSegment form. The
                // containment check below is what skips ids such as "../x" that would resolve
                // outside the staging directory.
                val targetFile = stagingDirectory.resolve(
                    channel.channelId.trim() + CHANNEL_FILE_EXTENSION
                )
                if (!isInsideDirectory(stagingDirectory, targetFile)) return@forEach
                val journalFile = File(targetFile.path + STAGING_JOURNAL_EXTENSION)
                // A finalized staged file from an earlier run is converted into journal form
                // first. Otherwise finalizing would overwrite that file with only the newly
                // appended programmes.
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

    /**
     * Compares canonical paths, so symlinks and ".." segments are resolved before the prefix test.
     * Path.startsWith compares whole name elements, so "staging2/x" does not count as inside
     * "staging", and the directory itself does not count either.
     */
    private fun isInsideDirectory(directory: File, file: File): Boolean {
        val base = directory.canonicalFile.toPath()
        val candidate = file.canonicalFile.toPath()
        return candidate != base && candidate.startsWith(base)
    }

    // Moves the programmes of an older staged channel file into the append journal and deletes the old file.
    private suspend fun migrateLegacyStagedChannelToJournalIfNeeded(
        targetFile: File,
        journalFile: File,
        channelId: String,
        displayNames: Set<String>
    ) {
        // Migration runs only when no journal exists yet and a non-empty staged file does. After
        // the first migration the staged file is deleted, so later calls return here.
        if (journalFile.isFile || !targetFile.isFile || targetFile.length() <= 0L) return

        // The staged file must contain the requested EPG channel id. If it does not, migration
        // throws instead of dropping the file's programmes.
        val legacy = readDataFile(targetFile, null)
            .firstOrNull { it.epgChannelId == channelId }
            ?: throw IOException("Eine vorhandene EPG-Stagingdatei konnte nicht in das Append-Journal übernommen werden.")
        // The new names come first and the stored names after them. Because the journal header is
        // written only when the journal is created, these merged names become the journal's
        // aliases.
        val mergedDisplayNames = (displayNames + legacy.displayNames).toCollection(LinkedHashSet())
        appendProgrammesToStagingJournal(journalFile, channelId, mergedDisplayNames, legacy.programmes)
        deleteFileIfExists(targetFile)
    }

    // Staging journal handling, finalizing staged channel files, and the public
    // entry points that check and stage source EPG data.
    private const val MAX_COMPRESSED_RECORD_BYTES = 64_000_000
    private const val JOURNAL_VERSION = 1
    private const val MAX_CHANNEL_DISPLAY_NAMES = 256

    /**
     * An empty list returns before touching the disk, so no journal file or header is ever created
     * for a channel that has nothing to stage.
     */
    internal suspend fun appendProgrammesToStagingJournal(
        journalFile: File,
        channelId: String,
        displayNames: Set<String>,
        programmes: List<EpgProgramme>
    ) {
        if (programmes.isEmpty()) return

        withContext(Dispatchers.IO) {
            appendProgrammesToStagingJournalBlock(
                journalFile,
                channelId,
                programmes,
                displayNames
            )
        }
    }

    /**
     * Checks the header against the expected channel id and then walks the length-prefixed blocks.
     * It cuts the file at the start of the first block whose length field is missing, out of range
     * or runs past the end of the file. Block contents are not parsed here.
     */
    internal fun repairStagingJournalAndValidateHeader(journalFile: File, expectedChannelId: String) {
        RandomAccessFile(journalFile, "rw").use { file ->
            if (file.readInt() != STAGING_JOURNAL_MAGIC) throw IOException("Das EPG-Staging-Journal besitzt eine ungültige Kennung.")
            if (file.readInt() != JOURNAL_VERSION) throw IOException("Das EPG-Staging-Journal besitzt eine nicht unterstützte Version.")
            if (readString(file) != expectedChannelId) throw IOException("Das EPG-Staging-Journal gehört zu einem anderen Sender.")
            val count = file.readInt()
            if (count !in 0..MAX_CHANNEL_DISPLAY_NAMES) throw IOException("Das EPG-Staging-Journal enthält eine ungültige Aliasanzahl.")
            repeat(count) { readString(file) }
            // Truncate the journal at the first incomplete or invalid record
            while (file.filePointer < file.length()) {
                val recordStart = file.filePointer
                if (file.length() - recordStart < Int.SIZE_BYTES) {
                    file.setLength(recordStart)
                    break
                }
                val size = file.readInt()
                if (size !in 1..MAX_COMPRESSED_RECORD_BYTES) {
                    file.setLength(recordStart)
                    break
                }
                // Example: in a 100-byte file, a block starts at 90 and its length field says 20.
                // The block would end at 90 + 4 + 20 = 114, which is past the end, so the file is
                // cut back to 90.
                val recordEnd = file.filePointer + size
                if (recordEnd > file.length()) {
                    file.setLength(recordStart)
                    break
                }
                file.seek(recordEnd)
            }
        }
    }

    /**
     * Turns every journal in the staging directory into a single-channel binary file named like
     * the journal without ".journal". A journal is deleted only after its file has been committed,
     * so an interruption leaves the journal in place to be finalized again.
     */
    private suspend fun finalizeStagingJournals(stagingDirectory: File) {
        val journalFiles = withContext(Dispatchers.IO) { journalFiles(stagingDirectory) }
        journalFiles.forEachIndexed { index, journalFile ->
            coroutineContext.ensureActive()
            val channelPrograms = readStagingJournal(journalFile)
            val targetFile = File(
                stagingDirectory,
                journalFile.name.removeSuffix(".journal")
            )
            // The temporary name ends in ".tmp", so collectStagedFiles, which only takes .xml
            // files, never picks it up.
            val tempFile = File(stagingDirectory, "${targetFile.name}.tmp")
            writeSingleStagedChannelFile(tempFile, channelPrograms)
            commitDataFile(tempFile, targetFile)
            deleteFileIfExists(journalFile)
            // Cooperative yield to allow other coroutines to run
            if (index % 16 == 0) EpgProcessingDispatcher.cooperate()
        }
    }

    private suspend fun readStagingJournal(journalFile: File): EpgChannelPrograms = withContext(Dispatchers.IO) {
        readStagingJournalBlock(journalFile)
    }

    private suspend fun writeSingleStagedChannelFile(tempFile: File, channelPrograms: EpgChannelPrograms) =
        withContext(Dispatchers.IO) {
            writeSingleStagedChannelFileBlock(tempFile, channelPrograms)
        }

    /**
     * This overload builds a fresh match index on every call. Callers that stage many channels
     * against the same list can build the index once with buildIptvChannelMatchIndex and use the
     * other overload.
     */
    suspend fun stageSourceChannel(stagingDirectory: File, iptvChannels: List<IptvChannel>, channelPrograms: EpgChannelPrograms) = stageSourceChannel(stagingDirectory, buildIptvChannelMatchIndex(iptvChannels), channelPrograms)

    suspend fun hasUsableSourceStagingData(stagingDirectory: File): Boolean = withContext(Dispatchers.IO) {
        hasUsableSourceStagingDataBlock(stagingDirectory)
    }

    suspend fun hasValidSourceData(context: Context, source: EpgDataSource): Boolean = withContext(Dispatchers.IO) {
        hasValidSourceDataBlock(context, source)
    }

    /**
     * Tells whether the source file was written at or after the checkpoint and still validates;
     * the rule is spelled out in the block variant further down.
     */
    suspend fun hasValidSourceDataCommittedSince(
        context: Context,
        source: EpgDataSource,
        checkpointEpochMillis: Long
    ): Boolean = withContext(Dispatchers.IO) {
        hasValidSourceDataCommittedSinceBlock(context, source, checkpointEpochMillis)
    }

    /**
     * Ersetzt die Quelldaten aus Per-Sender-Staging-Dateien.
     * Staging-Daten bleiben bis zum erfolgreichen Abschluss erhalten.
     */
    suspend fun replaceSourceDataFromStaging(
        context: Context,
        source: EpgDataSource,
        stagingDirectory: File,
        resumeSavedIptvChannelIds: Set<String>,
        onIptvChannelSaved: suspend (String) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        // The whole sequence runs under writeMutex: journals are finalized, staged files are
        // collected and concatenated into the source's temporary file, that file is committed, and
        // the active set is rebuilt before the staging directory is removed.
        writeMutex.withLock {
            finalizeStagingJournals(stagingDirectory)
            val stagedFiles = withContext(Dispatchers.IO) {
                collectStagedFiles(stagingDirectory)
            }
            // The call fails when no staged .xml file exists after finalizing, and the staging
            // directory is left untouched for another attempt.
            if (stagedFiles.isEmpty()) {
                throw IOException("Keine verwendbaren senderweisen EPG-Daten gefunden.")
            }
            // prepareTemporaryDataFile takes no lock, so calling it here while writeMutex is held
            // cannot deadlock.
            val temporaryFile = prepareTemporaryDataFile(context, source)
            withContext(Dispatchers.IO) {
                // Writing the staged channels reports progress from 0 to 55, and the rebuild below
                // reports 55 to 100.
                writeStagedChannels(
                    temporarySourceFile = temporaryFile,
                    stagedFiles = stagedFiles,
                    onProgress = onProgress
                )
            }
            commitDataFile(temporaryFile, sourceDataFile(context, source))
            rebuildActiveData(
                context = context,
                resumeSavedIptvChannelIds = resumeSavedIptvChannelIds,
                onIptvChannelSaved = onIptvChannelSaved
            ) { rebuildProgress ->
                // Rebuild progress occupies the range 55..100
                val mapped = (rebuildProgress * 45 / 100).coerceIn(0, 45) + 55
                onProgress(mapped)
            }
            onProgress(100)
            // Staging is cleared only after the rebuild succeeded. An exception at any earlier
            // step leaves the staged data in place.
            withContext(Dispatchers.IO) {
                clearStagingDirectory(stagingDirectory)
            }
        }
    }

    // Stores programme data per source and rebuilds the active data set; all writes are
    // serialised through one lock.
    suspend fun replaceSourceData(
        context: Context,
        source: EpgDataSource,
        channelPrograms: List<EpgChannelPrograms>,
        onProgress: (Int) -> Unit
    ) {
        writeMutex.withLock {
            val temporaryFile = prepareTemporaryDataFile(context, source)
            // Writing covers 0..70 %, rebuilding the active data 70..100 %.
            writeTemporaryData(temporaryFile, channelPrograms) { progress ->
                onProgress((progress * 70 / 100).coerceIn(0, 70))
            }

            val targetFile = sourceDataFile(context, source)
            // The source file is replaced before the rebuild. If the rebuild then fails before it
            // swaps directories, the new source data stays committed while the current active tree
            // keeps serving.
            commitDataFile(temporaryFile, targetFile)
            rebuildActiveData(context, onProgress = { progress ->
                onProgress((progress * 30 / 100).coerceIn(0, 30) + 70)
            })
            onProgress(100)
        }
    }

    suspend fun clearSourceData(context: Context, source: EpgDataSource) {
        writeMutex.withLock {
            val removedFile = sourceDataFile(context, source)
            withContext(Dispatchers.IO) {
                removedFile.delete()
            }

            // This only checks that the other source's file exists. The rebuild then reads
            // whichever source the channel list setting selects. If that is the source just
            // removed, rebuildActiveDataOnProcessingThread finds no file and keeps the active
            // data.
            val remainingSource = when (source) {
                EpgDataSource.SERVER -> EpgDataSource.LOCAL
                EpgDataSource.LOCAL -> EpgDataSource.SERVER
            }
            val remainingFile = sourceDataFile(context, remainingSource)
            val remainingSourceAvailable = withContext(Dispatchers.IO) {
                remainingFile.exists()
            }
            // Without another source the currently active data is kept as it is.
            if (!remainingSourceAvailable) {
                Log.w(
                    "EpgStorageCheck",
                    "Quelle wurde entfernt, aktiver EPG-Bestand bleibt erhalten: " +
                        "removedSource=$source, removedPath=${removedFile.absolutePath}, " +
                        "remainingSourcePath=${remainingFile.absolutePath}, remainingSourceAvailable=false"
                )
                return@withLock
            }

            rebuildActiveData(context)
        }
    }

    /**
     * Runs the rebuild on EpgProcessingDispatcher. This function takes no lock itself; the replace
     * and clear entry points call it while they hold writeMutex.
     */
    private suspend fun rebuildActiveData(
        context: Context,
        resumeSavedIptvChannelIds: Set<String> = emptySet(),
        onIptvChannelSaved: suspend (String) -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ) {
        withContext(EpgProcessingDispatcher.dispatcher) {
            rebuildActiveDataOnProcessingThread(context, resumeSavedIptvChannelIds, onIptvChannelSaved, onProgress)
        }
    }

    /**
     * This is the public entry for continuing a rebuild. Channels whose ids are in
     * resumeSavedIptvChannelIds and whose file in lists_new/ still has a matching header are kept
     * instead of being rewritten.
     */
    suspend fun resumeActiveDataRebuild(
        context: Context,
        resumeSavedIptvChannelIds: Set<String> = emptySet(),
        onIptvChannelSaved: suspend (String) -> Unit = {},
        onProgress: (Int) -> Unit = {}
    ) {
        rebuildActiveData(
            context = context,
            resumeSavedIptvChannelIds = resumeSavedIptvChannelIds,
            onIptvChannelSaved = onIptvChannelSaved,
            onProgress = onProgress
        )
    }

    /**
     * Builds a new lists_new/ tree with one XML file for each IPTV channel that has EPG data,
     * writes channel_index.dat next to it, and swaps it in for lists/. The previous tree is kept
     * as lists_old/.
     */
    internal suspend fun rebuildActiveDataOnProcessingThread(
        context: Context,
        resumeSavedIptvChannelIds: Set<String>,
        onIptvChannelSaved: suspend (String) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        // Only the source that matches the channel list's origin is used; the other source file is
        // ignored here.
        val epgDataSource = when (IptvStorage.readChannelListSource(context)) {
            IptvStorage.ChannelListSource.SERVER -> EpgDataSource.SERVER
            IptvStorage.ChannelListSource.LOCAL -> EpgDataSource.LOCAL
        }
        val sourceFiles = listOf(
            sourceDataFile(context, epgDataSource)
        ).filter { sourceFile -> sourceFile.isFile && sourceFile.length() > 0 }
        // Indexing reads the file once and remembers where each channel's programmes start. Each
        // IPTV channel below can then seek to its own block instead of holding the whole file in
        // memory.
        val indexedSourceFiles = sourceFiles.map { sourceFile ->
            indexSourceDataFile(sourceFile)
        }
        // With no usable source file, the method returns before touching lists_new/, so the active
        // set stays as it is.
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
        // An empty channel list throws rather than producing an empty active set.
        if (iptvChannels.isEmpty()) {
            throw IOException("Für den EPG-Aufbau sind keine IPTV-Sender vorhanden.")
        }
        val temporaryDirectory = temporaryChannelsDirectory(context)
        val activeDirectory = activeChannelsDirectory(context)
        val backupDirectory = backupChannelsDirectory(context)
        // A resumed run keeps the channels already written to the temporary folder
        withContext(Dispatchers.IO) {
            // An empty resume set means a fresh run, so leftovers in lists_new/ from an earlier
            // attempt are removed.
            if (resumeSavedIptvChannelIds.isEmpty()) {
                temporaryDirectory.deleteRecursively()
            }
            temporaryDirectory.mkdirs()
        }

        try {
            val now = System.currentTimeMillis()
            // Programmes are kept up to three days ahead
            val futureLimit = now + FUTURE_RETENTION_MILLIS
            val finalChannels = linkedMapOf<String, EpgChannelPrograms>()
            var storedChannelCount = 0
            iptvChannels.forEachIndexed { index, channel ->
                coroutineContext.ensureActive()
                val playlistDirectory = File(
                    File(temporaryDirectory, playlistStorageKey(channel.channelId)),
                    "channels"
                )
                val temporaryChannelFile = File(playlistDirectory, channelIdFileName(channel.channelId))
                // A channel is skipped only when it was reported as saved, its temporary file is
                // non-empty, and that file's header names the same channel id with a non-blank EPG
                // id. In every other case the channel is rebuilt.
                if (channel.channelId in resumeSavedIptvChannelIds && temporaryChannelFile.isFile &&
                    temporaryChannelFile.length() > 0
                ) {
                    val temporaryChannel = runCatching {
                        readStoredChannelMetadata(temporaryChannelFile)
                    }.getOrNull()
                    if (temporaryChannel?.channelId == channel.channelId &&
                        temporaryChannel.epgChannelId.isNotBlank()
                    ) {
                        val resumedChannelNames = buildSet {
                            addAll(temporaryChannel.displayNames)
                            add(channel.channelName)
                        }.filter { it.isNotBlank() }.toSet()
                        // Skipped channels still enter finalChannels, with names but no
                        // programmes, so the channel index written at the end lists them too.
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
                        // With 200 channels, the channel at index 99 reports 100 * 90 / 200 = 45.
                        onProgress(((index + 1) * 90 / maxOf(iptvChannels.size, 1)).coerceIn(0, 90))
                        EpgProcessingDispatcher.cooperate()
                        return@forEachIndexed
                    }
                }
                // The lookup order in each source file is: the IPTV channel id, then its EPG id if
                // one is set, then its name, each through resolveIndexedSourceChannel. The first
                // hit wins.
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
                    // Channels with no data report on the same 0–90 scale, and nothing is written for
                    // them.
                    onProgress(((index + 1) * 90 / maxOf(iptvChannels.size, 1)).coerceIn(0, 90))
                    return@forEachIndexed
                }
                // A catchupDays of "7" keeps 8 days of history, while "abc" or "-3" keeps 1 day. A
                // value of "500" is capped at 366 days.
                val catchupDays = channel.catchupDays.trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
                val storedHistoryDays = (catchupDays + 1).coerceIn(1, MAX_STORED_CATCHUP_DAYS)
                val historyStart = now - storedHistoryDays * MILLIS_PER_DAY
                // Programmes are keyed by their (start, stop) pair, so when several source
                // programmes share both times, the last one read wins but keeps the position of
                // the first.
                val newProgrammes = linkedMapOf<Pair<Long, Long>, EpgProgramme>()
                sourceChannelPrograms.forEach { sourcePrograms ->
                    sourcePrograms.programmes.forEach { programme ->
                        if (programme.stopEpochMillis > historyStart && programme.startEpochMillis < futureLimit) {
                            newProgrammes[programme.startEpochMillis to programme.stopEpochMillis] = programme
                        }
                    }
                }
                // Stored programmes go in first, and only where the source has nothing with the
                // same (start, stop) pair. putAll then adds every source programme.
                val mergedProgrammes = linkedMapOf<Pair<Long, Long>, EpgProgramme>()
                var restoredOldProgrammes = 0
                (storedPrograms?.programmes ?: emptyList()).forEach { programme ->
                    val timeKey = programme.startEpochMillis to programme.stopEpochMillis
                    // A programme is kept if it overlaps the window, meaning it ends after
                    // historyStart and starts before futureLimit. A show that runs across
                    // historyStart is therefore kept.
                    if (programme.stopEpochMillis > historyStart && programme.startEpochMillis < futureLimit &&
                        !newProgrammes.containsKey(timeKey)
                    ) {
                        mergedProgrammes[timeKey] = programme
                        restoredOldProgrammes += 1
                    }
                }
                mergedProgrammes.putAll(newProgrammes)
                if (mergedProgrammes.isEmpty()) {
                    onProgress(((index + 1) * 90 / maxOf(iptvChannels.size, 1)).coerceIn(0, 90))
                    return@forEachIndexed
                }
                // The EPG id comes from the first matched source channel, then from the stored
                // file's first programme, and is otherwise empty. finalChannels is keyed by this
                // id, so when two IPTV channels map to the same EPG id, only the later one remains
                // in the index.
                val epgChannelId = sourceChannelPrograms.firstOrNull()?.epgChannelId
                    ?: storedPrograms?.epgChannelId
                    ?: ""
                val displayNames = linkedSetOf<String>()
                sourceChannelPrograms.forEach { sourcePrograms -> displayNames.addAll(sourcePrograms.displayNames) }
                storedPrograms?.displayNames?.let { storedNames -> displayNames.addAll(storedNames) }
                // The IPTV channel name is always added as a display name, after the source names
                // and the stored names.
                displayNames.add(channel.channelName)
                val channelPrograms = EpgChannelPrograms(
                    epgChannelId,
                    displayNames,
                    mergedProgrammes.values.sortedWith(
                        compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis }
                    )
                )
                if (!playlistDirectory.exists() && !playlistDirectory.mkdirs()) {
                    throw IOException("Der EPG-Listenordner konnte nicht erstellt werden.")
                }
                // The file goes into the temporary tree only. writeChannelXmlFile validates its
                // own temporary file, and the finished file is parsed once more here before the
                // channel is reported as saved.
                writeChannelXmlFile(
                    temporaryChannelFile,
                    channel.channelId,
                    channel.channelName,
                    channelPrograms
                )
                validateChannelXmlFile(temporaryChannelFile)
                // This is called only after the file has passed validation, which lets a later
                // resume skip the reported ids.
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
            if (storedChannelCount <= 0 || finalChannels.isEmpty()) {
                throw IOException("Keine EPG-Daten konnten den IPTV-Sendern zugeordnet werden.")
            }
            // The index holds channel ids and names with zero programmes; the programme data lives
            // only in the per-channel XML files.
            val finalDataFile = File(temporaryDirectory, "channel_index.dat")
            writeTemporaryData(
                finalDataFile,
                finalChannels.values.toList()
            )
            validateDataFile(finalDataFile)
            onProgress(95)
            // The previous active data becomes the backup and the new data becomes active
            withContext(Dispatchers.IO) {
                if (backupDirectory.exists()) {
                    backupDirectory.deleteRecursively()
                }
                // After a successful swap, lists_old/ keeps the replaced tree; it is not removed
                // here.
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
                // Any exception, cancellation included, deletes lists_new/ before it is rethrown.
                temporaryDirectory.deleteRecursively()
            }
            throw exception
        }
    }

    /**
     * Alternative rebuild that merges the server file and the local file, and also
     * epg_programmes.dat when exactly one of the two exists. It writes the active tree through
     * writeActiveChannelDirectory and then deletes epg_programmes.dat.
     */
    private suspend fun rebuildActiveDataLegacy(
        context: Context,
        onProgress: (Int) -> Unit = {}
    ) {
        val serverSourceFile = sourceDataFile(context, EpgDataSource.SERVER)
        val localSourceFile = sourceDataFile(context, EpgDataSource.LOCAL)
        val legacyActiveFile = activeDataFile(context)

        val sourceFiles = listOf(serverSourceFile, localSourceFile)
            .filter { file -> file.isFile && file.length() > 0 }
            .let { files ->
                if (
                    files.size == 1 &&
                    legacyActiveFile.isFile &&
                    legacyActiveFile.length() > 0
                ) {
                    // With only one source file, the legacy active file is merged in as well.
                    files + legacyActiveFile
                } else {
                    files
                }
            }

        if (sourceFiles.isEmpty()) {
            Log.w(
                "EpgStorageCheck",
                "Aktiver EPG-Bestand bleibt erhalten, weil keine Quelldateien für " +
                    "einen sicheren Neuaufbau verfügbar sind: " +
                    "activePath=${activeChannelsDirectory(context).absolutePath}, " +
                    "serverSourceExists=${serverSourceFile.isFile && serverSourceFile.length() > 0}, " +
                    "localSourceExists=${localSourceFile.isFile && localSourceFile.length() > 0}, " +
                    "legacyActiveExists=${legacyActiveFile.isFile && legacyActiveFile.length() > 0}"
            )

            return
        }

        val channelPrograms = linkedMapOf<String, EpgChannelPrograms>()

        sourceFiles.forEachIndexed { index, sourceFile ->
            val sourceChannels = withContext(Dispatchers.IO) {
                readChannelPrograms(sourceFile)
            }

            sourceChannels.forEach { sourceChannel ->
                val existingChannel = channelPrograms[sourceChannel.epgChannelId]

                channelPrograms[sourceChannel.epgChannelId] = if (existingChannel == null) {
                    sourceChannel
                } else {
                    val mergedDisplayNames = (
                        existingChannel.displayNames +
                            sourceChannel.displayNames
                        ).toCollection(LinkedHashSet())

                    // Example: two copies of a show from 20:00 to 21:00 with the same title and
                    // description collapse into the first one read. A copy with a different
                    // description is kept as a second entry.
                    val seenProgrammeKeys = mutableSetOf<List<Any?>>()

                    // Drops programmes with the same start, stop, title and description.
                    val mergedProgrammes = (
                        existingChannel.programmes +
                            sourceChannel.programmes
                        )
                        .filter { programme ->
                            seenProgrammeKeys.add(
                                listOf(
                                    programme.startEpochMillis,
                                    programme.stopEpochMillis,
                                    programme.title,
                                    programme.description
                                )
                            )
                        }
                        .sortedBy { programme -> programme.startEpochMillis }

                    existingChannel.copy(
                        displayNames = mergedDisplayNames,
                        programmes = mergedProgrammes
                    )
                }
            }

            // Reading reports progress up to 25. With two source files it reports 12 and then 25.
            onProgress(
                ((index + 1) * 25 / sourceFiles.size.coerceAtLeast(1))
                    .coerceIn(0, 25)
            )
        }

        val mergedChannels = channelPrograms.values.toList()

        writeActiveChannelDirectory(
            context = context,
            channelPrograms = mergedChannels,
            onProgress = { saveProgress ->
                onProgress(25 + (saveProgress * 75 / 100).coerceIn(0, 75))
            }
        )

        withContext(Dispatchers.IO) {
            removeLegacyActiveFile(legacyActiveFile)
        }

        onProgress(100)
    }

    /**
     * This is the same literal as CHANNELS_DIRECTORY_NAME and as the "channels" strings in the
     * path helpers. All of them must agree, or lookups will not find the written files.
     */
    private const val CHANNEL_XML_DIRECTORY_NAME = "channels"

    /**
     * Writes one XML file for each IPTV channel that resolveChannelProgramsForIptvChannel can
     * match, then the index without programmes, and swaps the tree in through
     * rotateChannelsDirectories.
     */
    private suspend fun writeActiveChannelDirectory(
        context: Context,
        channelPrograms: List<EpgChannelPrograms>,
        onProgress: (Int) -> Unit
    ) {
        val normalizedPrograms = channelPrograms
            .mapNotNull(::normalizeChannelPrograms)
            .sortedBy { it.displayNames.firstOrNull().orEmpty() }
        // Fails before any directory is touched when normalisation leaves no channel.
        if (normalizedPrograms.isEmpty()) throw IOException("Keine verwendbaren EPG-Senderdaten vorhanden.")

        val temporaryRoot = temporaryChannelsDirectory(context)
        val targetRoot = activeChannelsDirectory(context)
        val backupRoot = backupChannelsDirectory(context)
        // lists_new/ is always emptied here, which differs from the rebuild that can resume.
        withContext(Dispatchers.IO) { prepareTemporaryChannelsDirectory(temporaryRoot) }

        try {
            val iptvChannels = IptvChannelListParser.parseCountries(IptvStorage.readChannelListJson(context))
                .flatMap { country -> country.channels }
            val indexedPrograms = iptvChannels
                .mapNotNull { channel ->
                    resolveChannelProgramsForIptvChannel(normalizedPrograms, channel.channelName, channel.epgChannelId)
                        ?.let { programs -> Triple(playlistStorageKey(channel.channelId), channel.channelId, programs) }
                }
            if (indexedPrograms.isEmpty()) {
                throw IOException("Keine EPG-Daten konnten den IPTV-Sendern zugeordnet werden.")
            }

            val totalPrograms = indexedPrograms.size.coerceAtLeast(1)
            indexedPrograms.forEachIndexed { index, (playlistKey, channelId, programs) ->
                currentCoroutineContext().ensureActive()
                val listFolder = File(File(temporaryRoot, playlistKey), CHANNEL_XML_DIRECTORY_NAME)
                if (!listFolder.exists() && !listFolder.mkdirs()) {
                    throw IOException("Der EPG-Listenordner konnte nicht erstellt werden.")
                }
                val targetChannelFile = File(listFolder, channelIdFileName(channelId))
                // channelId came from iptvChannels, so first always finds an entry; if ids repeat,
                // it takes the name of the first channel with that id.
                val channel = iptvChannels.first { it.channelId == channelId }
                writeChannelXmlFile(
                    targetFile = targetChannelFile,
                    channelId = channelId,
                    channelName = channel.channelName,
                    channelPrograms = programs
                )
                validateChannelXmlFile(targetChannelFile)

                // With 4 channels, the reported progress is 21, 42, 63 and then 85.
                val currentProgress = ((index + 1) * 85) / totalPrograms
                onProgress(currentProgress.coerceIn(0, 85))
            }

            // Abschließend wird der Senderindex ohne Programme geschrieben und validiert,
            // danach werden die Senderverzeichnisse getauscht.
            val temporaryIndexFile = File(temporaryRoot, CHANNEL_INDEX_FILE_NAME)
            // Unlike the per-channel files, this index lists every normalised EPG channel, whether
            // or not it matched an IPTV channel.
            writeTemporaryData(
                temporaryIndexFile,
                normalizedPrograms.map { programs -> programs.copy(programmes = emptyList()) }
            )
            validateDataFile(temporaryIndexFile)
            onProgress(90)

            withContext(Dispatchers.IO) {
                rotateChannelsDirectories(backupRoot, targetRoot, temporaryRoot)
            }

            onProgress(100)
        } catch (cancellation: CancellationException) {
            // Nicht löschen: Der temporäre Senderbestand bleibt für einen späteren Resume erhalten.
            Log.i(LOG_TAG, "EPG-Speicherphase wurde abgebrochen; der bereits sicher geschriebene temporäre Senderbestand bleibt für den nächsten Resume erhalten.")
            throw cancellation
        } catch (exception: Exception) {
            withContext(Dispatchers.IO) { removeTemporaryChannelsDirectory(temporaryRoot) }
            throw exception
        }
    }

    /**
     * Replaces epg_programmes.dat with the given file through the same validated, backed-up
     * replacement that the source files use.
     */
    suspend fun commitTemporaryData(context: Context, temporaryFile: File) {
        commitDataFile(temporaryFile, activeDataFile(context))
    }

    /**
     * Runs replaceDataFile on EpgProcessingDispatcher. The temporary file must already be a valid
     * data file, otherwise nothing on disk changes.
     */
    private suspend fun commitDataFile(temporaryFile: File, targetFile: File) {
        withContext(EpgProcessingDispatcher.dispatcher) {
            replaceDataFile(temporaryFile, targetFile)
        }
    }

    /**
     * Berechnet den nächsten geplanten Zeitpunkt für die EPG-Aktualisierung der angegebenen Quelle.
     */
    suspend fun calculateNextPlannedUpdateEpochMillis(context: Context, source: EpgDataSource): Long =
        withContext(EpgProcessingDispatcher.dispatcher) {
            // Returns 0 when the source file is missing or empty, or when it holds no programmes.
            nextPlannedUpdateEpochMillis(context, source)
        }

    /** Lädt alle gespeicherten EPG-Sender. */
    suspend fun readAllChannelPrograms(context: Context): List<EpgChannelPrograms> {
        // Names are not read here: each result carries an empty display-name set and takes its EPG
        // id from its first programme.
        return withContext(Dispatchers.IO) { readAllChannelProgramsFromStorage(context) }
    }

    /**
     * Liefert zuerst die Serverprogramme für die channel_id; ohne Serverdaten wird der lokale Bestand gelesen.
     */
    suspend fun readProgrammesForChannel(
        context: Context,
        channelName: String,
        channelId: String = ""
    ): List<EpgProgramme> {
        // A blank name together with a blank id returns at once, without any disk or server
        // access.
        if (channelName.isBlank() && channelId.isBlank()) return emptyList()

        // A non-null server answer ends the lookup, even when it is an empty list. Local files are
        // read only when serverProgrammesOrNull returns null.
        serverProgrammesOrNull(context, channelId)?.let { return it }

        return withContext(Dispatchers.IO) {
            readProgrammesForChannelLocally(context, channelId, channelName)
        }
    }

    suspend fun readProgrammesForChannelInTimeRange(context: Context, channelName: String, channelId: String, rangeStartEpochMillis: Long, rangeEndEpochMillis: Long, programmeLimit: Int): List<EpgProgramme> {
        // A range whose end is at or before its start is treated as empty.
        if (channelName.isBlank() && channelId.isBlank() || rangeEndEpochMillis <= rangeStartEpochMillis) return emptyList()
        // The limit is clamped: -5 becomes 0 and returns an empty list, while 2,000,000 becomes
        // 1,000,000.
        val maxProgrammes = programmeLimit.coerceIn(0, MAX_RANGE_PROGRAMME_LIMIT)
        if (maxProgrammes == 0) return emptyList()
        // For a 10:00–11:00 range, a programme from 09:30 to 10:15 is included. A programme
        // starting at 11:00 is not, and neither is one ending exactly at 10:00.
        serverProgrammesOrNull(context, channelId)?.let { programmes ->
            return programmes.asSequence().filter { it.startEpochMillis < rangeEndEpochMillis && it.stopEpochMillis > rangeStartEpochMillis }.take(maxProgrammes).toList()
        }
        return withContext(Dispatchers.IO) { readProgrammesFromStorage(context, channelId, channelName, rangeStartEpochMillis, rangeEndEpochMillis, maxProgrammes) }
    }

    suspend fun readProgrammeWindowForChannel(context: Context, channelName: String, channelId: String = "", nowEpochMillis: Long = System.currentTimeMillis(), upcomingProgrammeLimit: Int = DEFAULT_UPCOMING_PROGRAMME_LIMIT): ProgrammeWindow {
        // A nowEpochMillis of zero or below yields an empty window.
        if (channelName.isBlank() && channelId.isBlank() || nowEpochMillis <= 0L) return ProgrammeWindow(null, emptyList())
        val programmes = serverProgrammesOrNull(context, channelId) ?: withContext(Dispatchers.IO) { readStoredProgrammes(context, channelId, channelName) }
        // The current programme is the last one in list order that covers now, so among
        // overlapping entries the later-listed one wins. Upcoming programmes are those starting
        // after now, in list order, capped to 0..100.
        return ProgrammeWindow(programmes.lastOrNull { it.startEpochMillis <= nowEpochMillis && it.stopEpochMillis > nowEpochMillis }, programmes.asSequence().filter { it.startEpochMillis > nowEpochMillis }.take(upcomingProgrammeLimit.coerceIn(0, MAX_UPCOMING_PROGRAMME_LIMIT)).toList())
    }

    suspend fun diagnoseChannelAccess(context: Context, channelName: String, channelId: String = "", nowEpochMillis: Long = System.currentTimeMillis(), upcomingProgrammeLimit: Int = 1): ChannelAccessDiagnostics {
        val trimmedName = channelName.trim()
        serverProgrammesOrNull(context, channelId)?.let { programmes ->
            val current = programmes.lastOrNull { it.startEpochMillis <= nowEpochMillis && it.stopEpochMillis > nowEpochMillis }
            val upcoming = programmes.filter { it.startEpochMillis > nowEpochMillis }.take(upcomingProgrammeLimit.coerceIn(0, MAX_UPCOMING_PROGRAMME_LIMIT))
            // A server answer fills only the EPG id, the programme count and the window. The file
            // fields stay null, false or zero because no file is involved.
            return ChannelAccessDiagnostics(trimmedName, programmes.firstOrNull()?.epgChannelId, null, null, false, false, 0, programmes.size, ProgrammeWindow(current, upcoming), programmes.isNotEmpty(), if (programmes.isEmpty()) "Server-EPG ohne Programme." else "Server-EPG (getEPGData).", null)
        }
        return withContext(Dispatchers.IO) { readChannelDiagnosticsFromStorage(context, channelId, trimmedName, upcomingProgrammeLimit, nowEpochMillis) }
    }

    /**
     * Removes leftover temporary files, lists_new/ and any staging directory without a saved
     * checkpoint. This call takes no lock.
     */
    suspend fun clearTemporaryFiles(context: Context) { withContext(Dispatchers.IO) { deleteTemporaryFiles(context) } }

    /**
     * Holds writeMutex, so a full clear cannot interleave with a replace or staging write. The
     * reason only appears in the log.
     */
    suspend fun clearAllEpgData(context: Context, reason: FullClearReason = FullClearReason.FULL_APP_DATA_RESET) { writeMutex.withLock { withContext(Dispatchers.IO) { deleteAllEpgEntries(context, reason) } } }

    // Server EPG is only used when the channel list comes from the server; null means fall back to local storage.
    private suspend fun serverProgrammesOrNull(context: Context, channelId: String): List<EpgProgramme>? = if (IptvStorage.readChannelListSource(context) != IptvStorage.ChannelListSource.SERVER) null else EpgServerRepository.readProgrammes(context, channelId)

    /**
     * Looks up a channel file inside lists/ in three steps. First it tries the direct path built
     * from playlistStorageKey and channelIdFileName. Then it tries any channels/ folder holding a
     * file of that name. Finally it takes the EPG id that best matches the requested name in
     * channel_index.dat and finds the file whose header carries that id.
     */
    suspend fun resolveChannelFile(
        context: Context,
        channelId: String,
        requestedChannelName: String
    ): File? {
        val trimmedChannelId = channelId.trim()
        val directFile = directChannelFile(context, trimmedChannelId)
        if (trimmedChannelId.isNotEmpty() && directFile.isFile && directFile.length() > 0L) {
            return directFile
        }

        // This walk finds files stored under a different playlist key than the id implies; the
        // file name must still be the sanitised id.
        if (trimmedChannelId.isNotEmpty()) {
            val fileName = channelIdFileName(trimmedChannelId)
            activeChannelsDirectory(context).walkTopDown().firstOrNull { file ->
                file.isFile &&
                    file.name == fileName &&
                    file.parentFile?.name == "channels" &&
                    file.length() > 0L
            }?.let { return it }
        }

        // Fall back to the channel index and pick the best matching EPG channel id.
        val epgChannelId = resolveBestEpgChannelIdFromFile(
            activeChannelIndexFile(context),
            requestedChannelName
        ) ?: return null
        // This fallback parses the header of each channel file until one matches, so its cost
        // grows with the number of stored channels. Unreadable files count as non-matching.
        return activeChannelsDirectory(context).walkTopDown().firstOrNull { file ->
            file.isFile &&
                file.name.endsWith(".xml") &&
                file.parentFile?.name == "channels" &&
                file.length() > 0L &&
                runCatching { readStoredChannelMetadata(file).epgChannelId == epgChannelId }.getOrDefault(false)
        }
    }

    /**
     * Example: "local:7:news" maps to lists/local_7/channels/local_7_news.xml, and "1234" maps to
     * lists/server/channels/1234.xml.
     */
    private fun directChannelFile(context: Context, channelId: String): File {
        val storageKey = playlistStorageKey(channelId)
        return File(
            File(File(activeChannelsDirectory(context), storageKey), "channels"),
            channelIdFileName(channelId)
        )
    }

    /**
     * Only ids that start with "local:" (in any case) and have a non-blank second segment get
     * their own folder. Everything else shares "server", including "local:" on its own.
     */
    private fun playlistStorageKey(channelId: String): String {
        val trimmed = channelId.trim()
        if (trimmed.startsWith("local:", ignoreCase = true)) {
            val playlistId = trimmed.split(":").getOrNull(1).orEmpty().trim()
            if (playlistId.isNotEmpty()) {
                return "local_${safePathSegment(playlistId)}"
            }
        }
        return "server"
    }

    /**
     * Ids that differ only in replaced characters, such as "a.b" and "a:b", map to the same file
     * name.
     */
    private fun channelIdFileName(channelId: String): String =
        "${safePathSegment(channelId)}.xml"

    /**
     * Makes four passes, each trying the EPG id first and the channel name second: exact display
     * name (case-sensitive), exact EPG id, normalised display name, and normalised EPG id. The
     * first channel in list order that matches wins.
     */
    private fun resolveChannelProgramsForIptvChannel(
        channelPrograms: List<EpgChannelPrograms>,
        channelName: String,
        epgChannelId: String = ""
    ): EpgChannelPrograms? {
        val keys = listOf(epgChannelId, channelName)
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        for (key in keys) {
            channelPrograms.firstOrNull { key in it.displayNames }?.let { return it }
        }

        for (key in keys) {
            channelPrograms.firstOrNull { it.epgChannelId == key }?.let { return it }
        }

        for (key in keys) {
            val normalizedKey = normalizedLookupKey(key)
            channelPrograms.firstOrNull { channel ->
                channel.displayNames.any { normalizedLookupKey(it) == normalizedKey }
            }?.let { return it }
        }

        for (key in keys) {
            val normalizedKey = normalizedLookupKey(key)
            channelPrograms.firstOrNull { normalizedLookupKey(it.epgChannelId) == normalizedKey }
                ?.let { return it }
        }

        return null
    }

    /**
     * Returns channel-id, channel-name and epg-id from the <tv> element, plus the display names
     * that precede the first <programme>. Both ids must be non-blank, or the function throws.
     */
    private fun readStoredChannelMetadata(file: File): StoredChannelMetadata {
        if (!file.isFile || file.length() <= 0L) {
            throw IOException("Sender-EPG-Datei fehlt oder ist leer.")
        }

        return file.inputStream().buffered().use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, Charsets.UTF_8.name())

            var event = parser.eventType
            var programmeChannelId = ""
            var programmeChannelName = ""
            var listedChannelId = ""
            val displayNames = mutableSetOf<String>()

            // Only the header part before the first programme is needed.
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "tv" -> {
                            programmeChannelId =
                                parser.getAttributeValue(null, "channel-id").orEmpty()
                            programmeChannelName =
                                parser.getAttributeValue(null, "channel-name").orEmpty()
                            listedChannelId =
                                parser.getAttributeValue(null, "epg-id").orEmpty()
                        }

                        "display-name" -> {
                            parser.nextText()
                                .trim()
                                .takeIf(String::isNotBlank)
                                ?.let(displayNames::add)
                        }

                        "programme" -> break
                    }
                }
                event = parser.next()
            }

            if (programmeChannelId.isBlank() || listedChannelId.isBlank()) {
                throw IOException("Sender-EPG-Metadaten sind unvollständig.")
            }

            StoredChannelMetadata(
                programmeChannelId,
                programmeChannelName,
                listedChannelId,
                displayNames
            )
        }
    }

    /**
     * Serialises one channel as <tv channel-id channel-name epg-id> with <display-name> children.
     * Each entry becomes a <programme start stop epg-id> holding <title> and <desc>, each with an
     * optional lang attribute. Times are written as plain epoch milliseconds in text form.
     */
    private fun writeChannelXmlFile(
        targetFile: File,
        channelId: String,
        channelName: String,
        channelPrograms: EpgChannelPrograms
    ) {
        targetFile.parentFile?.mkdirs()
        val temporaryFile = File(targetFile.parentFile, "${targetFile.name}.tmp")

        // Drops programmes whose stop is not after their start and keeps the last of several with
        // the same (start, stop) pair. The rest are then sorted by start and stop.
        val programmes = channelPrograms.programmes
            .filter { it.stopEpochMillis > it.startEpochMillis }
            .associateBy { it.startEpochMillis to it.stopEpochMillis }
            .values
            .sortedWith(compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis })

        temporaryFile.outputStream().buffered().use { output ->
            val serializer = Xml.newSerializer()
            serializer.setOutput(output, Charsets.UTF_8.name())
            serializer.startDocument(Charsets.UTF_8.name(), true)
            serializer.startTag(null, "tv")
            serializer.attribute(null, "channel-id", channelId)
            serializer.attribute(null, "channel-name", channelName)
            serializer.attribute(null, "epg-id", channelPrograms.epgChannelId)

            channelPrograms.displayNames.forEach { displayName ->
                serializer.startTag(null, "display-name")
                serializer.text(displayName)
                serializer.endTag(null, "display-name")
            }

            programmes.forEach { programme ->
                serializer.startTag(null, "programme")
                serializer.attribute(null, "start", programme.startEpochMillis.toString())
                serializer.attribute(null, "stop", programme.stopEpochMillis.toString())
                serializer.attribute(null, "epg-id", programme.epgChannelId)

                serializer.startTag(null, "title")
                if (programme.titleLanguage.isNotBlank()) {
                    serializer.attribute(null, "lang", programme.titleLanguage)
                }
                serializer.text(programme.title)
                serializer.endTag(null, "title")

                serializer.startTag(null, "desc")
                if (programme.descriptionLanguage.isNotBlank()) {
                    serializer.attribute(null, "lang", programme.descriptionLanguage)
                }
                serializer.text(programme.description)
                serializer.endTag(null, "desc")

                serializer.endTag(null, "programme")
            }

            serializer.endTag(null, "tv")
            serializer.endDocument()
            serializer.flush()
        }

        // The temporary file is parsed back before the target is touched, so a serialisation
        // failure leaves the existing target in place.
        validateChannelXmlFile(temporaryFile)

        // The target is deleted before the rename. If renaming then fails, the content is copied
        // over and the temporary file is removed.
        if (targetFile.exists() && !targetFile.delete()) {
            throw IOException("Alte Sender-EPG-Datei konnte nicht ersetzt werden.")
        }

        if (!temporaryFile.renameTo(targetFile)) {
            temporaryFile.copyTo(targetFile, overwrite = true)
            temporaryFile.delete()
        }
    }

    /**
     * Validation is a full parse by readChannelXmlFile. Malformed XML therefore surfaces as the
     * parser's exception, not as an IOException.
     */
    private fun validateChannelXmlFile(file: File) {
        if (!file.isFile || file.length() <= 0L) {
            throw IOException("Sender-EPG-XML fehlt oder ist leer.")
        }

        readChannelXmlFile(file)
    }

    /**
     * Every character outside ASCII letters, digits, underscore and hyphen becomes "_", so "News
     * 24+" becomes "News_24_". An id that is blank after trimming becomes "unknown".
     */
    private fun safePathSegment(value: String): String =
        value.trim()
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .ifBlank { "unknown" }

    /**
     * Accepts both formats that can appear in channel folders: the binary data layout when the
     * first four bytes equal FILE_MAGIC, and XML otherwise.
     */
    fun validateStoredChannelFile(file: File) {
        if (!file.isFile || file.length() <= 0L) {
            throw IOException("Sender-EPG-Datei fehlt oder ist leer.")
        }
        // Binary data files start with this header value; anything else is treated as XML.
        val isDataFile = DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
            file.length() >= 4L && input.readInt() == FILE_MAGIC
        }
        if (isDataFile) {
            validateDataFile(file)
        } else {
            validateChannelXmlFile(file)
        }
    }

    /**
     * A missing or empty file yields an empty list instead of an error. A binary file contributes
     * all of its channels' programmes flattened into one list, and an XML file contributes its
     * parsed, de-duplicated list.
     */
    suspend fun readStoredChannelProgrammes(file: File): List<EpgProgramme> {
        if (!file.isFile || file.length() <= 0L) {
            return emptyList()
        }
        val isDataFile = DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
            file.length() >= 4L && input.readInt() == FILE_MAGIC
        }
        if (isDataFile) {
            return readDataFile(file, null)
                .flatMap { it.programmes }
        }
        return readChannelXmlFile(file)
    }

    /** Verzeichnis der aktiven Kanallisten (`lists/`). */
    internal fun activeChannelsDirectory(context: Context): File =
        File(epgDirectory(context), "lists")

    /** Staging-Verzeichnis für neue Kanallisten (`lists_new/`). */
    internal fun temporaryChannelsDirectory(context: Context): File =
        File(epgDirectory(context), "lists_new")

    /** Sicherungsverzeichnis der Kanallisten (`lists_old/`). */
    internal fun backupChannelsDirectory(context: Context): File =
        File(epgDirectory(context), "lists_old")

    internal fun activeChannelIndexFile(context: Context): File =
        File(activeChannelsDirectory(context), "channel_index.dat")

    /**
     * Returns the lowercase hex SHA-256 of the trimmed UTF-8 id plus ".xml", which is 64 hex
     * characters for any id.
     */
    internal fun channelFileName(epgChannelId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(epgChannelId.trim().toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) } + ".xml"
    }

    /**
     * These literal names repeat SERVER_DATA_FILE_NAME and LOCAL_DATA_FILE_NAME.
     * deleteAllEpgEntries lists them, and the .backup variants that replaceDataFile creates, by
     * the same strings.
     */
    internal fun sourceDataFile(context: Context, source: EpgDataSource): File = File(
        epgDirectory(context),
        when (source) {
            EpgDataSource.SERVER -> "epg_programmes_server.dat"
            EpgDataSource.LOCAL -> "epg_programmes_local.dat"
        }
    )

    internal fun sourceStagingDirectory(context: Context, source: EpgDataSource): File = File(
        epgDirectory(context),
        when (source) {
            EpgDataSource.SERVER -> "source_server_new"
            EpgDataSource.LOCAL -> "source_local_new"
        }
    )

    private fun activeDataFile(context: Context): File =
        File(epgDirectory(context), "epg_programmes.dat")

    /**
     * Parses the format written by writeChannelXmlFile. A programme's epg-id falls back to the
     * epg-id of <tv>. Missing or non-numeric times parse as 0, and the start > 0 and stop > start
     * check then drops those programmes.
     */
    private fun readChannelXmlFile(file: File): List<EpgProgramme> = Xml
        .newPullParser()
        .run {
            file.inputStream().buffered().use { input ->
                setInput(input, Charsets.UTF_8.name())
                var epgId = ""
                val programmes = mutableListOf<EpgProgramme>()
                var element = eventType
                while (element != XmlPullParser.END_DOCUMENT) {
                    when {
                        element == XmlPullParser.START_TAG && name == "tv" ->
                            epgId = getAttributeValue(null, "epg-id").orEmpty()

                        element == XmlPullParser.START_TAG && name == "programme" -> {
                            val start = getAttributeValue(null, "start")?.toLongOrNull() ?: 0L
                            val stop = getAttributeValue(null, "stop")?.toLongOrNull() ?: 0L
                            val progEpgId = getAttributeValue(null, "epg-id").orEmpty()
                                .ifBlank { epgId }
                            var title = ""
                            var description = ""
                            var titleLang = ""
                            var descLang = ""
                            // Reads forward inside <programme> until its end tag. nextText leaves
                            // the parser on the </title> or </desc> end tag, and the loop
                            // condition passes over that.
                            do {
                                val inner = next()
                                when {
                                    inner == XmlPullParser.START_TAG && name == "title" -> {
                                        titleLang = getAttributeValue(null, "lang").orEmpty()
                                        title = nextText()
                                    }

                                    inner == XmlPullParser.START_TAG && name == "desc" -> {
                                        descLang = getAttributeValue(null, "lang").orEmpty()
                                        description = nextText()
                                    }
                                }
                            } while (inner != XmlPullParser.END_TAG || name != "programme")
                            if (start > 0L && stop > start) {
                                programmes += EpgProgramme(
                                    epgChannelId = progEpgId,
                                    startEpochMillis = start,
                                    stopEpochMillis = stop,
                                    title = title,
                                    description = description,
                                    titleLanguage = titleLang,
                                    descriptionLanguage = descLang,
                                )
                            }
                        }
                    }
                    element = next()
                }
                // Keeps the last programme for a repeated (start, stop) pair and sorts by start
                // and then stop, which matches what writeChannelXmlFile writes.
                programmes
                    .associateBy { it.startEpochMillis to it.stopEpochMillis }
                    .values
                    .sortedWith(
                        compareBy<EpgProgramme> { it.startEpochMillis }
                            .thenBy { it.stopEpochMillis }
                    )
            }
        }

    internal fun epgDirectory(context: Context): File =
        File(context.applicationContext.filesDir, "epg")

    /**
     * Unlike epgDirectory, this creates the directory when it is missing. It throws when the
     * directory cannot be created or when the path exists but is not a directory.
     */
    internal fun requireEpgDirectory(context: Context): File = epgDirectory(context)
        .also { directory ->
            if (!directory.exists() && !directory.mkdirs()) {
                throw IOException("Das private EPG-Verzeichnis konnte nicht erstellt werden.")
            }
            if (!directory.isDirectory) {
                throw IOException("Der private EPG-Speicher ist kein gültiges Verzeichnis.")
            }
        }

    private suspend fun indexSourceDataFile(file: File): IndexedSourceFile =
        withContext(EpgProcessingDispatcher.dispatcher) {
            EpgStorage.indexSourceDataFileBlock(file)
        }

    /**
     * Example: for "News 24 HD", an exact display-name hit on "news 24 hd" wins. Failing that, a
     * normalised key such as "news 24" that several channels carry resolves to the lowest channel
     * index among them. Ids are tried only after both name steps have failed.
     */
    private fun resolveIndexedSourceChannel(
        indexedSourceFile: IndexedSourceFile,
        requestedChannelName: String,
    ): IndexedSourceChannel? {
        val requested = requestedChannelName.trim()
        if (requested.isBlank()) return null
        val lookup = indexedSourceFile.lookup
        val requestedExactKey = exactChannelMatchKey(requested)
        val requestedKeys = buildLookupKeys(requested)
        // Reihenfolge: exakter Anzeigename, normalisierter Anzeigename, exakte ID, normalisierte ID
        val index = lookup.exactDisplayName[requestedExactKey]
            ?: requestedKeys.mapNotNull { lookup.normalizedDisplayName[it] }.minOrNull()
            ?: lookup.exactChannelId[requestedExactKey]
            ?: requestedKeys.mapNotNull { lookup.normalizedChannelId[it] }.minOrNull()
            ?: return null
        return indexedSourceFile.channels.getOrNull(index)
    }

    private suspend fun readIndexedSourceChannel(
        indexedSourceFile: IndexedSourceFile,
        indexedChannel: IndexedSourceChannel,
    ): EpgChannelPrograms =
        withContext(EpgProcessingDispatcher.dispatcher) {
            EpgStorage.readIndexedSourceChannelBlock(indexedSourceFile, indexedChannel)
        }

    /**
     * Reports heap figures for the rebuild log in mebibytes using integer division, so 1.9 MiB
     * shows as 1.
     */
    private fun memoryUsageText(): String {
        val runtime = Runtime.getRuntime()
        val usedBytes = runtime.totalMemory() - runtime.freeMemory()
        return "heapUsedMiB=${usedBytes / 1_048_576}, " +
            "heapCommittedMiB=${runtime.totalMemory() / 1_048_576}, " +
            "heapMaxMiB=${runtime.maxMemory() / 1_048_576}"
    }

    /**
     * Returns null for an empty or ignored EPG id. Names are trimmed and capped at 256 characters
     * and 256 entries, with the id added last if room is left. Programmes are normalised and
     * sorted by start and then stop.
     */
    internal fun normalizeChannelPrograms(channelPrograms: EpgChannelPrograms): EpgChannelPrograms? {
        val epgChannelId = channelPrograms.epgChannelId.trim().take(256)
            .takeIf { it.isNotEmpty() && !isIgnoredEpgChannelId(it) }
            ?: return null
        val displayNames = buildSet {
            for (name in channelPrograms.displayNames) {
                if (size >= 256) break
                name.trim().take(256).takeIf { it.isNotBlank() }?.let(::add)
            }
            if (size < 256) add(epgChannelId)
        }
        val programmes = channelPrograms.programmes
            .mapNotNull { programme -> normalizeProgramme(programme, epgChannelId) }
            .sortedWith(
                compareBy<EpgProgramme> { it.startEpochMillis }
                    .thenBy { it.stopEpochMillis }
            )
        return EpgChannelPrograms(
            epgChannelId = epgChannelId,
            displayNames = displayNames,
            programmes = programmes,
        )
    }

    /**
     * A blank programme id inherits the channel's id. A programme with start ≤ 0 or stop ≤ start
     * is dropped; for example, start 1000 with stop 1000 returns null.
     */
    internal fun normalizeProgramme(programme: EpgProgramme, fallbackEpgChannelId: String): EpgProgramme? {
        val epgChannelId = programme.epgChannelId.trim().ifBlank { fallbackEpgChannelId }.take(256)
        if (epgChannelId.isEmpty() || isIgnoredEpgChannelId(epgChannelId)) return null
        if (programme.startEpochMillis <= 0L || programme.stopEpochMillis <= programme.startEpochMillis) return null
        return programme.copy(
            epgChannelId = epgChannelId,
            title = programme.title.trim(),
            description = programme.description.trim(),
            titleLanguage = programme.titleLanguage.trim(),
            descriptionLanguage = programme.descriptionLanguage.trim(),
        )
    }

    /** Liest alle Kanäle oder, wenn ein Kanalname angegeben ist, nur den passenden Kanal. */
    internal suspend fun readDataFile(file: File, requestedChannelName: String?): List<EpgChannelPrograms> {
        if (!file.isFile || file.length() <= 0L) return emptyList()
        // With a requested name, the file is scanned twice: once to pick the best-matching id and
        // once to read that channel.
        val selectedChannelId = requestedChannelName
            ?.let { resolveBestEpgChannelIdFromFile(file, it) }
        if (requestedChannelName != null && selectedChannelId == null) return emptyList()
        try {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                validateHeader(input)
                val channelCount = input.readInt()
                validateChannelCount(channelCount)
                val channels = mutableListOf<EpgChannelPrograms>()
                repeat(channelCount) {
                    coroutineContext.ensureActive()
                    val epgChannelId = readString(input)
                    val displayNames = readDisplayNames(input, epgChannelId)
                    val programmeCount = input.readInt()
                    validateProgrammeCount(programmeCount)
                    // Programmes of other channels are still read to move the stream forward, but
                    // they are not kept.
                    val programmes = if (requestedChannelName == null || epgChannelId == selectedChannelId) {
                        ArrayList<EpgProgramme>(programmeCount)
                    } else {
                        null
                    }
                    repeat(programmeCount) {
                        coroutineContext.ensureActive()
                        val programme = readProgramme(input, epgChannelId)
                        programmes?.add(programme)
                    }

                    programmes?.let {
                        channels += EpgChannelPrograms(
                            epgChannelId = epgChannelId,
                            displayNames = displayNames,
                            programmes = it,
                        )
                        // Returns as soon as the requested channel has been read; the rest of the
                        // file is not checked.
                        if (requestedChannelName != null) return channels
                    }
                }
                return channels
            }
        } catch (exception: EOFException) {
            // An EOFException means the counts promised more data than the file holds; it is
            // rethrown as an IOException with the original as its cause.
            throw IOException("Die gespeicherte EPG-Datei ist unvollständig.", exception)
        }
    }

    /**
     * Every binary writer here writes this version and every reader requires it, so changing it
     * makes all existing source, index and staged files fail validateHeader.
     */
    private const val CACHE_FORMAT_VERSION = 2

    private const val MAX_DISPLAY_NAME_LENGTH = 256

    /**
     * Streams the binary file once for the resolved channel. It keeps the last programme covering
     * now and the first upcomingProgrammeLimit programmes after now, and skips other channels'
     * programmes without decoding their text.
     */
    private suspend fun readProgrammeWindowFromFile(
        file: File,
        requestedChannelName: String,
        nowEpochMillis: Long,
        upcomingProgrammeLimit: Int
    ): ProgrammeWindow {
        if (!file.isFile || file.length() <= 0L) {
            return ProgrammeWindow(null, emptyList())
        }

        val readChannelId = resolveBestEpgChannelIdFromFile(file, requestedChannelName)
            ?: return ProgrammeWindow(null, emptyList())

        // A return inside these inline calls leaves the whole function. An EOF is rewritten as an
        // IOException, and anything else, cancellation included, is rethrown unchanged.
        runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                validateHeader(input)

                val channelCount = input.readInt()
                validateChannelCount(channelCount)

                repeat(channelCount) {
                    currentCoroutineContext().ensureActive()

                    val channelId = input.readString()
                    input.readDisplayNames(channelId)

                    val programmeCount = input.readInt()
                    validateProgrammeCount(programmeCount)

                    if (channelId != readChannelId) {
                        repeat(programmeCount) {
                            currentCoroutineContext().ensureActive()
                            input.skipProgramme()
                        }
                        return@repeat
                    }

                    var current: EpgProgramme? = null
                    val upcoming = ArrayList<EpgProgramme>(upcomingProgrammeLimit)

                    repeat(programmeCount) {
                        currentCoroutineContext().ensureActive()

                        val programme = input.readProgramme(epgChannelId = channelId)
                        when {
                            programme.startEpochMillis <= nowEpochMillis &&
                                programme.stopEpochMillis > nowEpochMillis -> {
                                current = programme
                            }

                            programme.startEpochMillis > nowEpochMillis &&
                                upcoming.size < upcomingProgrammeLimit -> {
                                upcoming += programme
                            }
                        }
                    }

                    return ProgrammeWindow(current, upcoming)
                }
            }
        }.getOrElse { error ->
            if (error is EOFException) {
                throw IOException("Die gespeicherte EPG-Datei ist unvollst\u00e4ndig.", error)
            }
            throw error
        }

        // This is reached only when no channel in the file has the resolved id.
        return ProgrammeWindow(null, emptyList())
    }

    /**
     * Makes the same single pass, but keeps up to programmeLimit programmes that overlap the range
     * and skips the text of programmes outside it.
     */
    private suspend fun readProgrammesForChannelInTimeRangeFromFile(
        file: File,
        requestedChannelName: String,
        rangeStartEpochMillis: Long,
        rangeEndEpochMillis: Long,
        programmeLimit: Int
    ): List<EpgProgramme> {
        if (!file.isFile || file.length() <= 0L) {
            return emptyList()
        }

        val readChannelId = resolveBestEpgChannelIdFromFile(file, requestedChannelName)
            ?: return emptyList()

        runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                validateHeader(input)

                val channelCount = input.readInt()
                validateChannelCount(channelCount)

                repeat(channelCount) {
                    currentCoroutineContext().ensureActive()

                    val channelId = input.readString()
                    input.readDisplayNames(channelId)

                    val programmeCount = input.readInt()
                    validateProgrammeCount(programmeCount)

                    if (channelId != readChannelId) {
                        repeat(programmeCount) {
                            currentCoroutineContext().ensureActive()
                            input.skipProgramme()
                        }
                        return@repeat
                    }

                    val programmes = ArrayList<EpgProgramme>(programmeLimit)
                    repeat(programmeCount) {
                        currentCoroutineContext().ensureActive()

                        val programme = input.readProgrammeIfOverlapsRange(
                            epgChannelId = channelId,
                            rangeStartEpochMillis = rangeStartEpochMillis,
                            rangeEndEpochMillis = rangeEndEpochMillis
                        )
                        // Once the limit is reached, the remaining programmes are still read so
                        // the stream stays aligned, but they are discarded.
                        if (programme != null && programmes.size < programmeLimit) {
                            programmes += programme
                        }
                    }

                    return programmes.sortedWith(
                        compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis }
                    )
                }
            }
        }.getOrElse { error ->
            if (error is EOFException) {
                throw IOException("Die gespeicherte EPG-Datei ist unvollst\u00e4ndig.", error)
            }
            throw error
        }

        return emptyList()
    }

    // The channel id itself also counts as a display name while there is room for it.
    private fun DataInputStream.readDisplayNames(epgChannelId: String): Set<String> {
        val displayNameCount = readInt()
        validateDisplayNameCount(displayNameCount)

        val displayNames = linkedSetOf<String>()
        repeat(displayNameCount) {
            val displayName = readString()
                .trim()
                .take(MAX_DISPLAY_NAME_LENGTH)
            if (displayName.isNotBlank()) {
                displayNames += displayName
            }
        }
        // A stored list that already contains the id gains nothing, because the set de-duplicates.
        // A list that has reached 256 names gets no id alias.
        if (displayNames.size < 256) {
            val channelIdName = epgChannelId
                .trim()
                .take(MAX_DISPLAY_NAME_LENGTH)
            if (channelIdName.isNotBlank()) {
                displayNames += channelIdName
            }
        }
        return displayNames
    }

    /**
     * Reads two longs and four length-prefixed strings in the order they were written, and passes
     * them positionally to EpgProgramme after the channel id.
     */
    private fun DataInputStream.readProgramme(epgChannelId: String): EpgProgramme {
        val startEpochMillis = readLong()
        val stopEpochMillis = readLong()
        val title = readString()
        val subtitle = readString()
        val description = readString()
        val category = readString()
        return EpgProgramme(
            epgChannelId,
            startEpochMillis,
            stopEpochMillis,
            title,
            subtitle,
            description,
            category
        )
    }

    /**
     * Reads the same programme record from a RandomAccessFile.
     */
    private fun RandomAccessFile.readProgramme(epgChannelId: String): EpgProgramme {
        return EpgProgramme(
            epgChannelId,
            readLong(),
            readLong(),
            readString(),
            readString(),
            readString(),
            readString()
        )
    }

    /**
     * Reads the times first, and for a programme outside the range it skips the four strings
     * without allocating them. The overlap rule is start < rangeEnd and stop > rangeStart.
     */
    private fun DataInputStream.readProgrammeIfOverlapsRange(
        epgChannelId: String,
        rangeStartEpochMillis: Long,
        rangeEndEpochMillis: Long
    ): EpgProgramme? {
        val startEpochMillis = readLong()
        val stopEpochMillis = readLong()
        if (
            startEpochMillis >= rangeEndEpochMillis ||
            stopEpochMillis <= rangeStartEpochMillis
        ) {
            skipString()
            skipString()
            skipString()
            skipString()
            return null
        }

        return EpgProgramme(
            epgChannelId,
            startEpochMillis,
            stopEpochMillis,
            readString(),
            readString(),
            readString(),
            readString()
        )
    }

    /**
     * Advances over one programme record: 16 bytes of times, then four strings skipped by their
     * length prefixes.
     */
    private fun DataInputStream.skipProgramme() {
        readLong()
        readLong()
        skipString()
        skipString()
        skipString()
        skipString()
    }

    private fun RandomAccessFile.skipProgramme() {
        readLong()
        readLong()
        skipString()
        skipString()
        skipString()
        skipString()
    }

    /**
     * Makes a full structural pass over the file. It checks the header and counts, and rejects
     * blank or ignored channel ids and programmes with start ≤ 0 or stop ≤ start. The stream must
     * also end exactly after the last declared channel.
     */
    internal fun validateDataFile(file: File) {
        if (!file.isFile || file.length() <= 0L) {
            throw IOException("Die EPG-Datendatei fehlt oder ist leer.")
        }

        DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            validateHeader(input)
            val channelCount = input.readInt()
            validateChannelCount(channelCount)

            repeat(channelCount) {
                val channelId = input.readString()
                if (channelId.isBlank() || isIgnoredEpgChannelId(channelId)) {
                    throw IOException("Die EPG-Datei enth\u00e4lt eine ung\u00fcltige Senderkennung.")
                }

                repeat(input.readInt().also(::validateDisplayNameCount)) {
                    input.readString()
                }

                repeat(input.readInt().also(::validateProgrammeCount)) {
                    val start = input.readLong()
                    val stop = input.readLong()
                    if (start <= 0L || stop <= start) {
                        throw IOException("Die EPG-Datei enth\u00e4lt ung\u00fcltige Programmzeiten.")
                    }
                    repeat(4) {
                        input.readString()
                    }
                }
            }

            // Trailing bytes after the declared channels make the file invalid, so two valid files
            // concatenated together fail here.
            if (input.read() != -1) {
                throw IOException("Die EPG-Datei enth\u00e4lt unerwartete zus\u00e4tzliche Daten.")
            }
        }
    }

    /**
     * Both header values are checked, and the version must equal CACHE_FORMAT_VERSION.
     */
    internal fun validateHeader(input: DataInputStream) {
        if (input.readInt() != FILE_MAGIC) {
            throw IOException("Die Datei besitzt kein g\u00fcltiges EPG-Datenformat.")
        }
        if (input.readInt() != CACHE_FORMAT_VERSION) {
            throw IOException("Die EPG-Dateiversion wird nicht unterst\u00fctzt.")
        }
    }

    internal fun validateChannelCount(channelCount: Int) {
        if (channelCount !in 0..MAX_CHANNEL_COUNT) {
            throw IOException("Die EPG-Datei enth\u00e4lt eine ung\u00fcltige Senderanzahl.")
        }
    }

    /**
     * The valid range is 0..256 inclusive, which matches the 256-name cap that the writers apply.
     */
    internal fun validateDisplayNameCount(displayNameCount: Int) {
        if (displayNameCount !in 0..256) {
            throw IOException("Die EPG-Datei enth\u00e4lt eine ung\u00fcltige Aliasanzahl.")
        }
    }

    internal fun validateProgrammeCount(programmeCount: Int) {
        if (programmeCount !in 0..MAX_PROGRAMME_COUNT_PER_CHANNEL) {
            throw IOException("Die EPG-Datei enth\u00e4lt eine ung\u00fcltige Programmanzahl.")
        }
    }

    /**
     * Reads channel headers in file order and skips the programme bodies. It keeps the first
     * channel with the highest priority: the comparison is strict, so a tie never replaces an
     * earlier channel.
     */
    private suspend fun resolveBestEpgChannelIdFromFile(
        file: File,
        requestedChannelName: String
    ): String? {
        val requestedName = requestedChannelName.trim()
        if (requestedName.isBlank() || !file.isFile || file.length() <= 0L) {
            return null
        }

        var bestChannelId: String? = null
        var bestPriority = CHANNEL_MATCH_NONE

        DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            validateHeader(input)
            val channelCount = input.readInt()
            validateChannelCount(channelCount)

            repeat(channelCount) {
                currentCoroutineContext().ensureActive()

                val channelId = input.readString()
                val displayNames = input.readDisplayNames(channelId)
                val programmeCount = input.readInt()
                validateProgrammeCount(programmeCount)

                val priority = channelMatchPriority(
                    requestedChannelName = requestedName,
                    epgChannelId = channelId,
                    displayNames = displayNames
                )
                if (priority > bestPriority) {
                    bestChannelId = channelId
                    bestPriority = priority
                }

                repeat(programmeCount) {
                    currentCoroutineContext().ensureActive()
                    input.skipProgramme()
                }

                // An exact display name match cannot be beaten.
                if (bestPriority == CHANNEL_MATCH_EXACT_DISPLAY_NAME) {
                    return bestChannelId
                }
            }
        }

        return bestChannelId
    }

    // 4: exact display name, 3: shared lookup key with a display name,
    // 2: exact channel id, 1: shared lookup key with the channel id, 0: no match.
    private fun channelMatchPriority(
        requestedChannelName: String,
        epgChannelId: String,
        displayNames: Set<String>
    ): Int {
        val requestedName = requestedChannelName.trim()
        if (requestedName.isBlank()) return CHANNEL_MATCH_NONE

        // The exact display-name comparison ignores case and surrounding space, so "news 24"
        // equals " News 24 ".
        if (displayNames.any { displayName ->
                displayName.trim().equals(requestedName, ignoreCase = true)
            }
        ) {
            return CHANNEL_MATCH_EXACT_DISPLAY_NAME
        }

        // Example: "City News HD" compared with the display name "city news de" scores 3, because
        // both reduce to the key "city news".
        val requestedKeys = buildLookupKeys(requestedName)
        if (requestedKeys.isNotEmpty() &&
            displayNames.any { displayName ->
                buildLookupKeys(displayName).any(requestedKeys::contains)
            }
        ) {
            return CHANNEL_MATCH_NORMALIZED_DISPLAY_NAME
        }

        if (epgChannelId.trim().equals(requestedName, ignoreCase = true)) {
            return CHANNEL_MATCH_EXACT_CHANNEL_ID
        }

        val channelIdKeys = buildLookupKeys(epgChannelId)
        if (requestedKeys.any(channelIdKeys::contains)) {
            return CHANNEL_MATCH_NORMALIZED_CHANNEL_ID
        }

        return CHANNEL_MATCH_NONE
    }

    private fun channelMatchesRequestedName(
        requestedChannelName: String,
        epgChannelId: String,
        displayNames: Set<String>
    ): Boolean {
        return channelMatchPriority(requestedChannelName, epgChannelId, displayNames) > CHANNEL_MATCH_NONE
    }

    /**
     * The limit is counted in encoded bytes, not characters; 1,000,000 three-byte UTF-8 characters
     * already take 3,000,000 bytes.
     */
    private const val MAX_STRING_BYTES = 4_000_000

    /**
     * Example: "Sport News HD" is normalised to "sport news hd". Removing "hd" adds "sport news",
     * and sorting its tokens adds "news sport". The result is {"sport news hd", "sport news",
     * "news sport"}.
     */
    internal fun buildLookupKeys(value: String): Set<String> {
        val normalized = normalizedLookupKey(value)
        if (normalized.isBlank()) return emptySet()

        val keys = linkedSetOf(normalized)
        val punctuationStripped = REGEX_PUNCTUATION_FOR_LOOKUP
            .replace(normalized, " ")
            .replace(REGEX_WHITESPACE, " ")
            .trim()
        if (punctuationStripped.isNotBlank()) keys += punctuationStripped
        // Synonym expansion runs on the form without punctuation when that form is non-blank, and
        // on the normalised form otherwise.
        expandKnownSynonyms(punctuationStripped.ifBlank { normalized }).filter(String::isNotBlank).forEach(keys::add)

        // Iterate over a snapshot so the variants added here are not expanded again.
        keys.toList().forEach { key ->
            val withoutQuality = removeQualityTokens(key)
            if (withoutQuality.isNotBlank()) keys += withoutQuality
            val withoutTrailingCountryCode = removeCountrySuffixTokens(key)
            if (withoutTrailingCountryCode.isNotBlank()) keys += withoutTrailingCountryCode
            val withoutQualityAndCountryCode = removeCountrySuffixTokens(withoutQuality)
            if (withoutQualityAndCountryCode.isNotBlank()) keys += withoutQualityAndCountryCode
            // Keys with a timeshift marker, such as "movie +1", keep their token order, so they
            // never gain the sorted variant "+1 movie".
            if (!containsTimeshiftMarker(key)) {
                val sortedWithoutQuality = sortLookupTokens(withoutQuality)
                if (sortedWithoutQuality.isNotBlank()) keys += sortedWithoutQuality
                val sortedWithoutQualityAndCountryCode = sortLookupTokens(withoutQualityAndCountryCode)
                if (sortedWithoutQualityAndCountryCode.isNotBlank()) keys += sortedWithoutQualityAndCountryCode
            }
        }
        // Variants are whitespace-collapsed and blank ones are dropped. A value that normalises to
        // blank returns an empty set, which matches nothing.
        return keys
            .map { it.replace(REGEX_WHITESPACE, " ").trim() }
            .filter(String::isNotBlank)
            .toSet()
    }

    /**
     * NFKC folds compatibility forms, such as full-width letters, into their plain forms before
     * Locale.ROOT lowercasing. Punctuation is left in place here.
     */
    internal fun normalizedLookupKey(value: String): String {
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace(REGEX_CONTROL_CHARACTERS, " ")
            .replace(REGEX_WHITESPACE, " ")
            .trim()
    }

    private fun removeQualityTokens(value: String): String {
        return value
            .split(" ")
            .filterNot { it in QUALITY_TOKENS }
            .joinToString(" ")
            .trim()
    }

    /**
     * A value made up only of country tokens, such as "uk", becomes blank and is then not added as
     * a key.
     */
    private fun removeCountrySuffixTokens(value: String): String {
        val tokens = value.split(" ").filter(String::isNotBlank).toMutableList()
        while (tokens.isNotEmpty() && tokens.last() in COUNTRY_SUFFIX_TOKENS) {
            tokens.removeAt(tokens.lastIndex)
        }
        return tokens.joinToString(" ").trim()
    }

    /**
     * Sorts tokens alphabetically so that word order no longer matters: "news sport" and "sport
     * news" meet. A single token comes back unchanged.
     */
    private fun sortLookupTokens(value: String): String {
        val tokens = value.split(" ").map(String::trim).filter(String::isNotBlank)
        if (tokens.size <= 1) return value.trim()
        return tokens.sorted().joinToString(" ").trim()
    }

    /**
     * Also matches "(+" anywhere, as in "cinema (+2)". The token regex misses that case because
     * the parenthesis precedes the plus sign.
     */
    private fun containsTimeshiftMarker(value: String): Boolean {
        return value.contains("(+") || value.contains(REGEX_TIMESHIFT_MARKER)
    }

    /**
     * Adds the alternative spelling for each listed pair. The first pair expands in both
     * directions; the other two expand only from the short form to the long form and replace only
     * the first occurrence.
     */
    private fun expandKnownSynonyms(value: String): Set<String> {
        val expanded = linkedSetOf(value)
        if (value.contains("nat geo")) expanded += value.replace("nat geo", "national geographic")
        if (value.contains("national geographic")) expanded += value.replace("national geographic", "nat geo")

        if (value == "hr" || value.startsWith("hr ")) expanded += value.replaceFirst("hr", "hr fernsehen")
        if (value == "rbb" || value.startsWith("rbb ")) expanded += value.replaceFirst("rbb", "rbb fernsehen")
        return expanded
    }

    /**
     * Matches "No EPG", "no epg 18+" and "NO EPG adult" after normalisation, but not "no-epg",
     * because punctuation is not stripped here.
     */
    internal fun isIgnoredEpgChannelId(value: String): Boolean {
        val normalized = normalizedLookupKey(value)
        return normalized == "no epg" ||
            normalized == "no epg 18" ||
            normalized == "no epg 18+" ||
            normalized.startsWith("no epg ")
    }

    /**
     * The length prefix is the UTF-8 byte count; for example, "Grüße" is written as the int 7
     * followed by 7 bytes.
     */
    internal fun writeString(output: DataOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_STRING_BYTES) {
            throw IOException("Ein EPG-Text überschreitet die maximal erlaubte Länge.")
        }
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    /**
     * A negative or oversized length throws before any allocation. A file that ends too early
     * throws EOFException from readFully.
     */
    private fun readString(input: DataInputStream): String {
        val length = input.readInt()
        if (length !in 0..MAX_STRING_BYTES) {
            throw IOException("Die EPG-Datei enthält eine ungültige Textlänge.")
        }
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun readString(input: RandomAccessFile): String {
        val length = input.readInt()
        if (length !in 0..MAX_STRING_BYTES) {
            throw IOException("Die EPG-Datei enthält eine ungültige Textlänge.")
        }
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * skipBytes may move fewer bytes than asked, or none at all, so the loop retries. A zero
     * result falls back to a one-byte read, which tells a real end of stream apart from a short
     * skip.
     */
    private fun skipString(input: DataInputStream) {
        val length = input.readInt()
        if (length !in 0..MAX_STRING_BYTES) {
            throw IOException("Die EPG-Datei enthält eine ungültige Textlänge.")
        }
        var remaining = length
        while (remaining > 0) {
            val skipped = input.skipBytes(remaining)
            if (skipped <= 0) {
                // skipBytes made no progress: read a single byte to detect the end of the stream.
                if (input.read() == -1) throw EOFException("Die gespeicherte EPG-Datei ist unvollständig.")
                remaining -= 1
            } else {
                remaining -= skipped
            }
        }
    }

    /**
     * The target position is checked against the file length before seeking, because
     * RandomAccessFile.seek past the end does not fail on its own.
     */
    private fun skipString(input: RandomAccessFile) {
        val length = input.readInt()
        if (length !in 0..MAX_STRING_BYTES) {
            throw IOException("Die EPG-Datei enthält eine ungültige Textlänge.")
        }
        val targetPosition = input.filePointer + length
        if (targetPosition < input.filePointer || targetPosition > input.length()) {
            throw EOFException("Die EPG-Datei ist beim Überspringen eines Textes unvollständig.")
        }
        input.seek(targetPosition)
    }

    // The readers call these both as extensions and with the stream as argument.
    @JvmName("readStringFromStream")
    private fun DataInputStream.readString(): String = readString(this)

    @JvmName("skipStringInStream")
    private fun DataInputStream.skipString() = skipString(this)

    @JvmName("readStringFromFile")
    private fun RandomAccessFile.readString(): String = readString(this)

    @JvmName("skipStringInFile")
    private fun RandomAccessFile.skipString() = skipString(this)

    @JvmName("readDisplayNamesFrom")
    private fun readDisplayNames(input: DataInputStream, epgChannelId: String): Set<String> = input.readDisplayNames(epgChannelId)

    @JvmName("readProgrammeFrom")
    private fun readProgramme(input: DataInputStream, epgChannelId: String): EpgProgramme = input.readProgramme(epgChannelId)

    /**
     * Always removes the target first. The backup is moved back only when a target existed before,
     * so a failed first-time commit leaves no file at all.
     */
    internal fun restoreBackup(
        activeFile: File,
        backupFile: File,
        activeFileExisted: Boolean,
    ) {
        deleteFileIfExists(activeFile)
        if (activeFileExisted && backupFile.isFile && !backupFile.renameTo(activeFile)) {
            backupFile.copyTo(activeFile, overwrite = true)
            deleteFileIfExists(backupFile)
        }
    }

    /**
     * A missing file is accepted. A file that exists but cannot be deleted throws, which stops
     * callers such as replaceDataFile before they rename over it.
     */
    internal fun deleteFileIfExists(file: File) {
        if (file.exists() && !file.delete()) {
            throw IOException("Die temporäre EPG-Datei konnte nicht gelöscht werden: ${file.name}")
        }
    }

    /**
     * Result of diagnoseChannelAccess: which file and EPG id a name resolved to, whether the index
     * and the channel file exist, and the programme window computed from them. errorMessage is set
     * only when reading the resolved file failed.
     */
    data class ChannelAccessDiagnostics(
        val requestedChannelName: String,
        val resolvedEpgChannelId: String?,
        val relativeFilePath: String?,
        val absoluteFilePath: String?,
        val indexAvailable: Boolean,
        val channelFileAvailable: Boolean,
        val channelFileSizeBytes: Long,
        val programmeCount: Int,
        val programmeWindow: ProgrammeWindow,
        val programmeDataAvailable: Boolean,
        val reason: String,
        val errorMessage: String?,
    )

    // Counts the bytes read or skipped through the wrapped stream; mark/reset is disabled so the count stays exact.
    private class CountingInputStream(input: InputStream) : FilterInputStream(input) {
        /**
         * Counts the bytes handed to the reader above this stream, not the bytes fetched from
         * disk. Because of that, when this stream sits outside the buffering layer, the count
         * works as a file offset.
         */
        var byteCount: Long = 0L
            private set

        override fun read(): Int {
            val read = super.read()
            if (read >= 0) {
                byteCount += 1L
            }
            return read
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val read = super.read(buffer, offset, length)
            if (read > 0) {
                byteCount += read.toLong()
            }
            return read
        }

        override fun skip(byteCountToSkip: Long): Long {
            val skip = super.skip(byteCountToSkip)
            if (skip > 0L) {
                byteCount += skip
            }
            return skip
        }

        override fun markSupported(): Boolean = false
    }

    /**
     * Only recorded in the warning that deleteAllEpgEntries logs; it does not change what gets
     * deleted.
     */
    enum class FullClearReason {
        USER_DISCONNECT,
        INVALID_USER,
        FULL_APP_DATA_RESET,
        APP_UPDATE_STORAGE,
        SERVER_EPG_REMOVED,
    }

    /**
     * programmeDataOffset is the byte offset just after the channel's programme count, where its
     * first programme record starts.
     */
    private data class IndexedSourceChannel(
        val epgChannelId: String,
        val displayNames: Set<String>,
        val programmeDataOffset: Long,
        val programmeCount: Int,
    )

    /**
     * Maps lookup keys to positions in IndexedSourceFile.channels, not to the channels themselves.
     */
    private class IndexedSourceChannelLookup(
        val exactDisplayName: Map<String, Int>,
        val normalizedDisplayName: Map<String, Int>,
        val exactChannelId: Map<String, Int>,
        val normalizedChannelId: Map<String, Int>,
    )

    /**
     * The lookup is built from channels only when the constructor default is used. copy keeps the
     * existing lookup unless a new one is passed.
     */
    private data class IndexedSourceFile(
        val file: File,
        val channels: List<IndexedSourceChannel>,
        val lookup: IndexedSourceChannelLookup = buildIndexedSourceChannelLookup(channels),
    )

    /**
     * Built by buildIptvChannelMatchIndex. Exact keys are trimmed, lowercased values, and each
     * list holds a channel at most once.
     */
    class IptvChannelMatchIndex(
        internal val exactChannelsByValue: Map<String, List<IptvChannel>>,
        internal val channelsByLookupKey: Map<String, List<IptvChannel>>,
    )

    data class ProgrammeWindow(
        val currentProgramme: EpgProgramme?,
        val upcomingProgrammes: List<EpgProgramme>,
    ) {
        val isEmpty: Boolean
            get() = currentProgramme == null && upcomingProgrammes.isEmpty()
    }

    /**
     * channelId and channelName come from the channel-id and channel-name attributes of <tv>, and
     * epgChannelId comes from its epg-id attribute.
     */
    private data class StoredChannelMetadata(
        val channelId: String,
        val channelName: String,
        val epgChannelId: String,
        val displayNames: Set<String>,
    )

    /**
     * Returns true only for a journal with the expected magic and version whose header id differs.
     * A journal with a damaged header returns false and is left to the repair step.
     */
    private fun stagingJournalBelongsToOtherChannel(journalFile: File, channelId: String): Boolean =
        RandomAccessFile(journalFile, "r").use { file ->
            file.readInt() == STAGING_JOURNAL_MAGIC && file.readInt() == JOURNAL_VERSION && readString(file) != channelId
        }

    private suspend fun appendProgrammesToStagingJournalBlock(
        journalFile: File,
        channelId: String,
        programmes: List<EpgProgramme>,
        displayNames: Set<String>
    ) {
            /*
             * Hängt jeden verarbeiteten Batch als eigenen Block an ein temporäres
             * Staging-File an. Ein neues File erhält zuvor Kopfdaten mit Kanal-ID
             * und Anzeigenamen.
             */
            journalFile.parentFile?.let { parent ->
                if (!parent.exists() && !parent.mkdirs()) throw IOException("Das EPG-Staging-Verzeichnis konnte nicht erstellt werden.")
            }
            val journalState = journalFile.absolutePath
            // A zero-length file counts as new and is overwritten from the start with a fresh
            // header.
            val appendToExistingJournal = journalFile.isFile && journalFile.length() > 0L
            if (appendToExistingJournal) {
                // A journal already started by another EPG channel keeps that first channel.
                if (stagingJournalBelongsToOtherChannel(journalFile, channelId)) return
                // The repair pass is skipped when the length equals what this process recorded
                // after its last append, so repeated appends within one run do not rescan the
                // journal.
                if (EpgStorage.validatedStagingJournalLengths[journalState] != journalFile.length()) EpgStorage.repairStagingJournalAndValidateHeader(journalFile, channelId)
            }
            // Programmes are normalised against the journal's channel id, and a batch in which
            // every programme is invalid writes nothing.
            val normalizedProgrammes = programmes.mapNotNull { programme -> EpgStorage.normalizeProgramme(programme, channelId) }
            if (normalizedProgrammes.isEmpty()) return
            // The batch is encoded in memory first so that its byte length can be written as the
            // block prefix. The block holds an int count and then, per programme, two longs and
            // four strings.
            val payload = ByteArrayOutputStream()
            DataOutputStream(BufferedOutputStream(payload)).use { output ->
                output.writeInt(normalizedProgrammes.size)
                normalizedProgrammes.forEachIndexed { index, programme ->
                    coroutineContext.ensureActive()
                    output.writeLong(programme.startEpochMillis)
                    output.writeLong(programme.stopEpochMillis)
                    EpgStorage.writeString(output, programme.title)
                    EpgStorage.writeString(output, programme.description)
                    EpgStorage.writeString(output, programme.titleLanguage)
                    EpgStorage.writeString(output, programme.descriptionLanguage)
                    if (index % COOPERATIVE_PROGRAMME_INTERVAL == 0) EpgProcessingDispatcher.cooperate()
                }
                output.flush()
            }
            val encodedPayload = payload.toByteArray()
            // Each block's payload must be 1 to 64,000,000 bytes. A larger batch throws instead of
            // being split, so callers must pass smaller batches.
            if (encodedPayload.isEmpty() || encodedPayload.size > MAX_COMPRESSED_RECORD_BYTES) throw IOException("Ein EPG-Staging-Block überschreitet das erlaubte Limit.")
            DataOutputStream(BufferedOutputStream(FileOutputStream(journalFile, appendToExistingJournal))).use { output ->
                if (!appendToExistingJournal) {
                    output.writeInt(STAGING_JOURNAL_MAGIC)
                    output.writeInt(JOURNAL_VERSION)
                    EpgStorage.writeString(output, channelId)
                    val safeDisplayNames = displayNames.asSequence()
                        .map { displayName -> displayName.trim().take(256) }
                        .filter { displayName -> displayName.isNotBlank() }
                        .distinct()
                        .take(256)
                        .toList()
                    output.writeInt(safeDisplayNames.size)
                    safeDisplayNames.forEach { displayName -> EpgStorage.writeString(output, displayName) }
                }
                output.writeInt(encodedPayload.size)
                output.write(encodedPayload)
                output.flush()
            }
            // Recording the new length lets the next append by this process skip the repair pass.
            EpgStorage.validatedStagingJournalLengths[journalState] = journalFile.length()
        }

    private suspend fun readStagingJournalBlock(journalFile: File): EpgChannelPrograms =
        DataInputStream(BufferedInputStream(FileInputStream(journalFile))).use { input ->
            if (input.readInt() != STAGING_JOURNAL_MAGIC) {
                throw IOException("Das EPG-Staging-Journal besitzt eine ungültige Kennung.")
            }
            if (input.readInt() != JOURNAL_VERSION) {
                throw IOException("Das EPG-Staging-Journal besitzt eine nicht unterstützte Version.")
            }
            // The header id is trimmed and capped once more, and it becomes the EPG id of every
            // programme read.
            val canonicalChannelId = EpgStorage.readString(input).trim().take(256)
            val aliasCount = input.readInt()
            if (aliasCount !in 0..256) {
                throw IOException("Das EPG-Staging-Journal enthält eine ungültige Aliasanzahl.")
            }

            val aliases = LinkedHashSet<String>()
            repeat(aliasCount) {
                val alias = EpgStorage.readString(input).trim().take(256)
                if (alias.isNotBlank()) {
                    aliases.add(alias)
                }
            }
            // The channel id is always added as an alias, even when 256 aliases are already
            // present.
            aliases.add(canonicalChannelId)

            val validatedProgrammes = ArrayList<EpgProgramme>()
            // Blöcke bis zum Dateiende: Länge, danach Programmanzahl und Programme.
            while (true) {
                currentCoroutineContext().ensureActive()
                // A clean EOF on the length field ends the journal. An EOF inside a block
                // propagates from readFully as an EOFException.
                val bufferedLength = try {
                    input.readInt()
                } catch (_: EOFException) {
                    break
                }
                if (bufferedLength <= 0 || bufferedLength > MAX_COMPRESSED_RECORD_BYTES) {
                    throw IOException("Das EPG-Staging-Journal enthält eine ungültige Blocklänge.")
                }
                val bufferedChunk = ByteArray(bufferedLength)
                input.readFully(bufferedChunk)
                DataInputStream(BufferedInputStream(ByteArrayInputStream(bufferedChunk))).use { chunk ->
                    val programmeCount = chunk.readInt()
                    // The running total is checked before a block is read. For example, 999,990
                    // programmes already read plus a block of 20 exceeds 1,000,000 and throws.
                    if (
                        programmeCount < 0 ||
                        validatedProgrammes.size.toLong() + programmeCount > MAX_PROGRAMME_COUNT_PER_CHANNEL
                    ) {
                        throw IOException(
                            "Die Anzahl der Programme für den EPG-Sender $canonicalChannelId überschreitet das erlaubte Limit.",
                        )
                    }
                    repeat(programmeCount) {
                        validatedProgrammes.add(
                            EpgProgramme(
                                epgChannelId = canonicalChannelId,
                                startEpochMillis = chunk.readLong(),
                                stopEpochMillis = chunk.readLong(),
                                title = EpgStorage.readString(chunk),
                                description = EpgStorage.readString(chunk),
                                titleLanguage = EpgStorage.readString(chunk),
                                descriptionLanguage = EpgStorage.readString(chunk),
                            ),
                        )
                    }
                }
            }
            if (validatedProgrammes.isEmpty()) {
                throw IOException("Das EPG-Staging-Journal enthält keine Programme.")
            }

            // sortedWith is stable, so among programmes with equal times the earlier blocks stay
            // first, and the de-duplication below keeps the copy that was appended first.
            val orderedProgrammes = validatedProgrammes.sortedWith(
                compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis },
            )
            // The de-duplication key is (start, stop, title), so the same slot with a different
            // title is kept twice.
            val knownProgrammes = HashSet<Triple<Long, Long, String>>()
            val deduplicatedProgrammes = buildList {
                orderedProgrammes.forEach { programme ->
                    if (knownProgrammes.add(Triple(programme.startEpochMillis, programme.stopEpochMillis, programme.title))) {
                        add(programme)
                    }
                }
            }

            EpgChannelPrograms(canonicalChannelId, aliases, deduplicatedProgrammes)
        }

    /**
     * Returns true when the staging directory directly holds any non-empty journal or staged file.
     * The file contents are not validated.
     */
    private fun hasUsableSourceStagingDataBlock(stagingDirectory: File): Boolean =
        stagingDirectory.listFiles().orEmpty().any { file ->
            file.isFile &&
                file.length() > 0L &&
                (file.name.endsWith(".journal") || file.name.endsWith(".xml"))
        }

    /**
     * Wraps validateDataFile, and any failure during validation yields false.
     */
    private suspend fun hasValidSourceDataBlock(
        context: Context,
        source: EpgStorage.EpgDataSource
    ): Boolean = withContext(Dispatchers.IO) {
        val dataFile = EpgStorage.sourceDataFile(context, source)
        dataFile.isFile &&
            dataFile.length() > 0L &&
            runCatching { EpgStorage.validateDataFile(dataFile) }.isSuccess
    }

    /**
     * Gültig ist nur eine Quelldatei, die (mit 2 s Toleranz) nicht vor dem Prüfzeitpunkt geschrieben
     * wurde und die Prüfung besteht.
     */
    private suspend fun hasValidSourceDataCommittedSinceBlock(
        context: Context,
        source: EpgStorage.EpgDataSource,
        checkpointEpochMillis: Long
    ): Boolean = withContext(Dispatchers.IO) {
        val dataFile = EpgStorage.sourceDataFile(context, source)
        // Example: a checkpoint of 10,000 with lastModified 8,500 passes, since 8,500 + 2,000 ≥
        // 10,000, while lastModified 7,999 fails. A negative checkpoint counts as 0.
        dataFile.isFile && dataFile.length() > 0L &&
            dataFile.lastModified() + 2_000L >= checkpointEpochMillis.coerceAtLeast(0L) &&
            runCatching { EpgStorage.validateDataFile(dataFile) }.isSuccess
    }

    /**
     * Only non-empty .xml files directly in the staging directory count, while journals and .tmp
     * files are excluded, so finalizeStagingJournals must run first.
     */
    private fun collectStagedFiles(stagingDirectory: File): List<File> = stagingDirectory
        .listFiles { file -> file.isFile && file.name.endsWith(".xml") && file.length() > 0L }
        .orEmpty()
        .sortedWith(FileNameComparator)

    /**
     * Concatenates the staged single-channel files into one source file. It writes a header with
     * the staged file count, then copies each file's bytes after its header and channel count,
     * which together form exactly one channel record.
     */
    @Throws(Exception::class)
    private suspend fun writeStagedChannels(
        temporarySourceFile: File,
        stagedFiles: List<File>,
        onProgress: (Int) -> Unit,
    ) {
        DataOutputStream(BufferedOutputStream(temporarySourceFile.outputStream())).use { output ->
            // Header: magic value, format version and channel count.
            output.writeInt(FILE_MAGIC)
            output.writeInt(CACHE_FORMAT_VERSION)
            output.writeInt(stagedFiles.size)
            stagedFiles.forEachIndexed { index, stagedFile ->
                coroutineContext.ensureActive()
                // Each staged file is validated in full before its bytes are copied, so a corrupt
                // file aborts the write instead of being copied.
                EpgStorage.validateDataFile(stagedFile)
                DataInputStream(stagedFile.inputStream().buffered()).use { input ->
                    EpgStorage.validateHeader(input)
                    // A staged file holding anything other than exactly one channel would not
                    // match the header count written above.
                    if (input.readInt() != 1) {
                        throw IOException("Eine temporäre EPG-Senderdatei enthält nicht genau einen Sender.")
                    }
                    input.copyTo(output)
                }
                // Progress stops at 55; with 10 files it runs 5, 11, 16 and so on up to 55.
                onProgress((55 * (index + 1) / maxOf(stagedFiles.size, 1)).coerceIn(0, 55))
                EpgProcessingDispatcher.cooperate()
            }
            output.flush()
        }
        // The combined file is validated again, which also catches a header count that does not
        // match the copied channels.
        EpgStorage.validateDataFile(temporarySourceFile)
    }

    private fun clearStagingDirectory(stagingDirectory: File) = stagingDirectory.deleteRecursively()

    private suspend fun readChannelPrograms(file: File): List<EpgChannelPrograms> =
        EpgStorage.readDataFile(file, requestedChannelName = null)

    private fun removeLegacyActiveFile(legacyActiveFile: File) {
        EpgStorage.deleteFileIfExists(legacyActiveFile)
    }

    /** Ersetzt die Zieldatei erst, nachdem die temporäre Datei geprüft wurde. */
    private suspend fun replaceDataFile(temporaryFile: File, targetFile: File) {
        // An invalid temporary file throws before the target or the backup is touched.
        EpgStorage.validateDataFile(temporaryFile)

        // Eine vorhandene Zieldatei wird vor dem Ersetzen gesichert.
        val backupFile = File(targetFile.parentFile, "${targetFile.name}.backup")
        // Any leftover backup is removed first, so the rename below can create a fresh one.
        EpgStorage.deleteFileIfExists(backupFile)
        val hadExistingTarget = targetFile.isFile
        if (hadExistingTarget && !targetFile.renameTo(backupFile)) {
            throw IOException("Die vorhandenen EPG-Daten konnten nicht gesichert werden.")
        }

        try {
            if (!temporaryFile.renameTo(targetFile)) {
                // Ist Umbenennen nicht möglich, wird kopiert und die temporäre Datei entfernt.
                temporaryFile.copyTo(target = targetFile, overwrite = true)
                EpgStorage.deleteFileIfExists(temporaryFile)
            }

            // The target is validated once more after the move, and only then is the backup
            // dropped.
            EpgStorage.validateDataFile(targetFile)
            EpgStorage.deleteFileIfExists(backupFile)
        } catch (cancellation: CancellationException) {
            // On any failure the new target is removed, and the previous file, if one existed, is
            // put back from the backup.
            EpgStorage.restoreBackup(targetFile, backupFile, hadExistingTarget)
            throw cancellation
        } catch (storageError: Exception) {
            EpgStorage.restoreBackup(targetFile, backupFile, hadExistingTarget)
            throw storageError
        }
    }

    /**
     * Example: if channel A's last programme ends on day 10 and channel B's on day 4, the minimum
     * is day 4 and the result is day 4 minus 24 hours. A result at or below 0 becomes 1.
     */
    private suspend fun nextPlannedUpdateEpochMillis(
        context: Context,
        source: EpgStorage.EpgDataSource
    ): Long {
            val dataFile = EpgStorage.sourceDataFile(context, source)
            if (!dataFile.isFile || dataFile.length() <= 0L) return 0L
            return DataInputStream(BufferedInputStream(FileInputStream(dataFile))).use { input ->
                EpgStorage.validateHeader(input)
                val channelCount = input.readInt()
                EpgStorage.validateChannelCount(channelCount)
                var nextProgrammeEnd = Long.MAX_VALUE
                repeat(channelCount) {
                    coroutineContext.ensureActive()
                    val channelId = EpgStorage.readString(input)
                    val displayNameCount = input.readInt()
                    EpgStorage.validateDisplayNameCount(displayNameCount)
                    repeat(displayNameCount) { EpgStorage.skipString(input) }
                    val programmeCount = input.readInt()
                    EpgStorage.validateProgrammeCount(programmeCount)
                    // Channels without programmes keep 0 and do not take part in the minimum.
                    var newestProgrammeEnd = 0L
                    repeat(programmeCount) {
                        val programme = EpgStorage.readProgramme(input, channelId)
                        if (programme.stopEpochMillis > newestProgrammeEnd) newestProgrammeEnd = programme.stopEpochMillis
                    }
                    if (newestProgrammeEnd > 0L && newestProgrammeEnd < nextProgrammeEnd) nextProgrammeEnd = newestProgrammeEnd
                    EpgProcessingDispatcher.cooperate()
                }
                // Ein Tag vor dem frühesten Kanal-Ende, das zuletzt ausläuft; 0 wenn keine Programme vorhanden sind.
                if (nextProgrammeEnd != Long.MAX_VALUE) (nextProgrammeEnd - NEXT_UPDATE_SAFETY_LEAD_MILLIS).coerceAtLeast(1L) else 0L
            }
        }

    /**
     * Walks lists/ and all of its subfolders in absolute-path order. Files without programmes are
     * skipped, and each result takes its EPG id from its first programme.
     */
    private suspend fun readAllChannelProgramsFromStorage(context: Context): ArrayList<EpgChannelPrograms> {
        return EpgStorage.activeChannelsDirectory(context)
            .walkTopDown()
            .filter { it.isFile && it.name.endsWith(".xml") }
            .sortedBy { it.absolutePath }
            .toList()
            .mapNotNullTo(ArrayList()) { file ->
                currentCoroutineContext().ensureActive()
                EpgStorage.readStoredChannelProgrammes(file)
                    .takeIf { it.isNotEmpty() }
                    ?.let { programmes ->
                        EpgChannelPrograms(
                            epgChannelId = programmes.first().epgChannelId,
                            displayNames = emptySet(),
                            programmes = programmes
                        )
                    }
            }
    }

    /**
     * Resolves the file through resolveChannelFile and returns its full programme list; when no
     * file is found, the result is an empty list.
     */
    private suspend fun readProgrammesForChannelLocally(
        context: Context,
        channelId: String,
        channelName: String
    ): List<EpgProgramme> {
        val channelFile = EpgStorage.resolveChannelFile(context, channelId, channelName.trim())
            ?: return emptyList()
        return EpgStorage.readStoredChannelProgrammes(channelFile)
    }

    /**
     * Loads the full channel file and filters it afterwards, so the cost depends on the file size
     * rather than on the range. The limit applies after the overlap filter.
     */
    private suspend fun readProgrammesFromStorage(
        context: Context,
        channelId: String,
        channelName: String,
        rangeStartEpochMillis: Long,
        rangeEndEpochMillis: Long,
        limit: Int
    ): List<EpgProgramme> {
        val channelFile = EpgStorage.resolveChannelFile(context, channelId, channelName.trim())
            ?: return emptyList()
        return EpgStorage.readStoredChannelProgrammes(channelFile)
            .asSequence()
            .filter { programme ->
                programme.startEpochMillis < rangeEndEpochMillis &&
                    programme.stopEpochMillis > rangeStartEpochMillis
            }
            .take(limit)
            .toList()
    }

    private suspend fun readStoredProgrammes(
        context: Context,
        channelId: String,
        channelName: String
    ): List<EpgProgramme> {
        val channelFile = EpgStorage.resolveChannelFile(context, channelId, channelName.trim())
            ?: return emptyList()
        return EpgStorage.readStoredChannelProgrammes(channelFile)
    }

    /**
     * There are three outcomes: no file resolved, the file read together with its programme
     * window, or a read failure carrying the exception message. indexAvailable only checks that
     * channel_index.dat exists.
     */
    private suspend fun readChannelDiagnosticsFromStorage(
        context: Context,
        channelId: String,
        cleanName: String,
        upcomingProgrammeLimit: Int,
        nowEpochMillis: Long
    ): EpgStorage.ChannelAccessDiagnostics {
        val file = EpgStorage.resolveChannelFile(context, channelId, cleanName)
            ?: return EpgStorage.ChannelAccessDiagnostics(
                requestedChannelName = cleanName,
                resolvedEpgChannelId = null,
                relativeFilePath = null,
                absoluteFilePath = null,
                channelFileAvailable = false,
                indexAvailable = EpgStorage.activeChannelIndexFile(context).isFile,
                channelFileSizeBytes = 0L,
                programmeCount = 0,
                programmeWindow = EpgStorage.ProgrammeWindow(
                    currentProgramme = null,
                    upcomingProgrammes = emptyList()
                ),
                programmeDataAvailable = false,
                reason = "Keine Senderdatei f\u00fcr die channelId gefunden.",
                errorMessage = null
            )

        return try {
            val programmes: List<EpgProgramme> =
                EpgStorage.readStoredChannelProgrammes(file)
            val currentProgramme = programmes.lastOrNull { programme ->
                programme.startEpochMillis <= nowEpochMillis &&
                    programme.stopEpochMillis > nowEpochMillis
            }
            val upcomingProgrammes = programmes
                .filter { programme -> programme.startEpochMillis > nowEpochMillis }
                .take(upcomingProgrammeLimit.coerceIn(0, MAX_UPCOMING_PROGRAMME_LIMIT))

            // resolvedEpgChannelId is taken from the first programme, so a file without programmes
            // reports null.
            EpgStorage.ChannelAccessDiagnostics(
                requestedChannelName = cleanName,
                resolvedEpgChannelId = programmes.firstOrNull()?.epgChannelId,
                relativeFilePath = file.relativeTo(EpgStorage.epgDirectory(context)).path,
                absoluteFilePath = file.absolutePath,
                channelFileAvailable = true,
                indexAvailable = EpgStorage.activeChannelIndexFile(context).isFile,
                channelFileSizeBytes = file.length(),
                programmeCount = programmes.size,
                programmeWindow = EpgStorage.ProgrammeWindow(
                    currentProgramme = currentProgramme,
                    upcomingProgrammes = upcomingProgrammes
                ),
                programmeDataAvailable = programmes.isNotEmpty(),
                reason = 
                    if (programmes.isEmpty()) {
                        "Senderdatei enth\u00e4lt keine Programme."
                    } else {
                        "Direkter channelId-Zugriff erfolgreich."
                    },
                errorMessage = null
            )
        } catch (error: Exception) {
            EpgStorage.ChannelAccessDiagnostics(
                requestedChannelName = cleanName,
                resolvedEpgChannelId = null,
                relativeFilePath = file.relativeTo(EpgStorage.epgDirectory(context)).path,
                absoluteFilePath = file.absolutePath,
                channelFileAvailable = true,
                indexAvailable = EpgStorage.activeChannelIndexFile(context).isFile,
                channelFileSizeBytes = file.length(),
                programmeCount = 0,
                programmeWindow = EpgStorage.ProgrammeWindow(
                    currentProgramme = null,
                    upcomingProgrammes = emptyList()
                ),
                programmeDataAvailable = false,
                reason = "Senderdatei ist ungültig.",
                errorMessage = error.message
            )
        }
    }

    /**
     * Löscht temporäre Dateien von abgebrochenen Updates inklusive der Arbeitsverzeichnisse ohne Checkpoint.
     *
     * Staging-Arbeitsverzeichnisse mit zugehörigem Checkpoint bleiben erhalten.
     */
    private suspend fun deleteTemporaryFiles(context: Context) {
        val epgDirectory = EpgStorage.epgDirectory(context)

        listOf(
            "epg_download.tmp.gz",
            "epg_download_server.tmp.gz",
            "epg_download_local.tmp.gz",
            "epg_programmes.tmp",
            "epg_programmes_server.tmp",
            "epg_programmes_local.tmp"
        ).forEach { name ->
            EpgStorage.deleteFileIfExists(File(epgDirectory, name))
        }

        // lists_new/ is removed unconditionally, which also discards any channels that an
        // interrupted rebuild had already written there.
        EpgStorage.temporaryChannelsDirectory(context).deleteRecursively()

        // A staging directory survives only while EpgUpdateCheckpoint.load returns a checkpoint
        // for its source.
        EpgStorage.EpgDataSource.values().forEach { dataSource ->
            val checkpoint = EpgUpdateCheckpoint.load(context, dataSource)
            if (checkpoint == null) {
                EpgStorage.sourceStagingDirectory(context, dataSource).deleteRecursively()
            }
        }
    }

    /**
     * Deletes every named data, temporary, download and backup file, then lists/, lists_new/,
     * lists_old/ and both staging directories. The epg directory itself is deleted only when
     * nothing else is left in it.
     */
    private suspend fun deleteAllEpgEntries(
        context: Context,
        reason: EpgStorage.FullClearReason
    ) {
            val directory = EpgStorage.epgDirectory(context)
            listOf(
                "epg_programmes.dat",
                "epg_programmes_server.dat",
                "epg_programmes_local.dat",
                "epg_programmes.tmp",
                "epg_programmes_server.tmp",
                "epg_programmes_local.tmp",
                "epg_download.tmp.gz",
                "epg_download_server.tmp.gz",
                "epg_download_local.tmp.gz",
                "epg_programmes.dat.backup",
                "epg_programmes_server.dat.backup",
                "epg_programmes_local.dat.backup"
            ).forEach { fileName -> EpgStorage.deleteFileIfExists(File(directory, fileName)) }
            val activeDirectory = EpgStorage.activeChannelsDirectory(context)
            Log.w(
                "EpgStorageCheck",
                "Vollständiger EPG-Bestand wird ausdrücklich gelöscht: reason=$reason, path=${activeDirectory.absolutePath}"
            )
            activeDirectory.deleteRecursively()
            EpgStorage.temporaryChannelsDirectory(context).deleteRecursively()
            EpgStorage.backupChannelsDirectory(context).deleteRecursively()
            EpgStorage.sourceStagingDirectory(context, EpgStorage.EpgDataSource.SERVER).deleteRecursively()
            EpgStorage.sourceStagingDirectory(context, EpgStorage.EpgDataSource.LOCAL).deleteRecursively()
            if (directory.exists() && directory.listFiles().orEmpty().isEmpty()) directory.delete()
        }

    /**
     * Liest eine Quelldatei und merkt sich je Kanal die Byteposition der Programmdaten. Die
     * Programmdatensätze selbst werden übersprungen und nicht im Speicher gehalten.
     */
    private suspend fun indexSourceDataFileBlock(file: File): IndexedSourceFile =
        withContext(Dispatchers.IO) {
            val channels = mutableListOf<EpgStorage.IndexedSourceChannel>()
            // The counter wraps the buffered stream, so byteCount is the logical read position and
            // works as a file offset despite the 256 KiB read-ahead.
            val input = EpgStorage.CountingInputStream(file.inputStream().buffered(INDEX_READ_BUFFER_BYTES))
            DataInputStream(input).use { stream ->
                if (stream.readInt() != FILE_MAGIC) {
                    throw IOException("Die EPG-Quelldatei besitzt kein gültiges Format.")
                }
                if (stream.readInt() != CACHE_FORMAT_VERSION) {
                    throw IOException("Die EPG-Quelldateiversion wird nicht unterstützt.")
                }
                val channelCount = stream.readInt().also(EpgStorage::validateChannelCount)
                repeat(channelCount) {
                    coroutineContext.ensureActive()
                    val id = stream.readString()
                    val displayNameCount = stream.readInt().also(EpgStorage::validateDisplayNameCount)
                    val displayNames = LinkedHashSet<String>()
                    // Names are stored exactly as read, without the trimming or id alias that
                    // readDisplayNames adds.
                    repeat(displayNameCount) { displayNames += stream.readString() }

                    val programmeCount = stream.readInt().also(EpgStorage::validateProgrammeCount)
                    // The offset is taken after the programme count is read, so a later seek to it
                    // lands on the first programme record.
                    val programmeStart = input.byteCount
                    repeat(programmeCount) {
                        stream.skipProgramme()
                    }
                    channels += EpgStorage.IndexedSourceChannel(
                        id,
                        displayNames,
                        programmeStart,
                        programmeCount
                    )
                }
                // The pass must consume the file exactly, so trailing bytes make indexing fail,
                // just as validateDataFile's end check does.
                if (input.byteCount != file.length()) {
                    throw IOException("Die EPG-Quelldatei enthält unerwartete zusätzliche Daten.")
                }
            }
            EpgStorage.IndexedSourceFile(file, channels)
        }

    private suspend fun readIndexedSourceChannelBlock(
        indexedSourceFile: EpgStorage.IndexedSourceFile,
        indexedChannel: EpgStorage.IndexedSourceChannel
    ): EpgChannelPrograms {
        val programmes = ArrayList<EpgProgramme>(indexedChannel.programmeCount)
        indexedSourceFile.file.inputStream().use { rawInput ->
            // Seek to this channel's programme block inside the indexed file
            rawInput.channel.position(indexedChannel.programmeDataOffset)
            // The buffer is created after positioning, so its read-ahead starts at the offset.
            // Reading exactly programmeCount records means bytes that belong to the next channel
            // are never interpreted.
            val input = DataInputStream(BufferedInputStream(rawInput, CHANNEL_READ_BUFFER_BYTES))
            repeat(indexedChannel.programmeCount) {
                currentCoroutineContext().ensureActive()
                programmes += EpgStorage.readProgramme(input, indexedChannel.epgChannelId)
            }
        }
        return EpgChannelPrograms(
            epgChannelId = indexedChannel.epgChannelId,
            displayNames = indexedChannel.displayNames,
            programmes = programmes
        )
    }

    /**
     * Writes the same layout as writeTemporaryData with a channel count of 1. writeStagedChannels
     * relies on that count when it copies the file's body.
     */
    private suspend fun writeSingleStagedChannelFileBlock(temporaryFile: File, channelPrograms: EpgChannelPrograms) {
        val parentDirectory = temporaryFile.parentFile
        if (parentDirectory != null && !parentDirectory.exists() && !parentDirectory.mkdirs()) {
            throw IOException("Das private EPG-Verzeichnis konnte nicht erstellt werden.")
        }
        EpgStorage.deleteFileIfExists(temporaryFile)
        DataOutputStream(BufferedOutputStream(temporaryFile.outputStream())).use { output ->
            // File header: magic, format version, channel count
            output.writeInt(FILE_MAGIC)
            output.writeInt(CACHE_FORMAT_VERSION)
            output.writeInt(1)
            EpgStorage.writeString(output, channelPrograms.epgChannelId)
            val displayNames = channelPrograms.displayNames.asSequence()
                .map { it.trim().take(256) }
                .filter { it.isNotBlank() }
                .distinct()
                .take(256)
                .toList()
            output.writeInt(displayNames.size)
            displayNames.forEach { displayName -> EpgStorage.writeString(output, displayName) }
            if (channelPrograms.programmes.size > MAX_PROGRAMME_COUNT_PER_CHANNEL) {
                throw IOException("Die Anzahl der Programme für den EPG-Sender ${channelPrograms.epgChannelId} überschreitet das erlaubte Limit.")
            }
            output.writeInt(channelPrograms.programmes.size)
            channelPrograms.programmes.forEachIndexed { index, programme ->
                coroutineContext.ensureActive()
                output.writeLong(programme.startEpochMillis)
                output.writeLong(programme.stopEpochMillis)
                EpgStorage.writeString(output, programme.title)
                EpgStorage.writeString(output, programme.description)
                EpgStorage.writeString(output, programme.titleLanguage)
                EpgStorage.writeString(output, programme.descriptionLanguage)
                if (index % COOPERATIVE_PROGRAMME_INTERVAL == 0) EpgProcessingDispatcher.cooperate()
            }
            output.flush()
        }
        EpgStorage.validateDataFile(temporaryFile)
    }

    /**
     * Starts from an empty lists_new/. mkdirs returns false if the directory still exists after
     * the delete, and that makes this throw.
     */
    private fun prepareTemporaryChannelsDirectory(temporaryDirectory: File) {
        temporaryDirectory.deleteRecursively()
        if (!temporaryDirectory.mkdirs()) {
            throw IOException("Das temporäre EPG-Senderverzeichnis konnte nicht erstellt werden.")
        }
    }

    /**
     * The swap order is: drop lists_old/, move lists/ to lists_old/, move lists_new/ to lists/
     * (copying if the rename fails), then require a valid index and at least one non-empty channel
     * file before dropping lists_old/.
     */
    private fun rotateChannelsDirectories(backupDirectory: File, activeDirectory: File, temporaryDirectory: File): Boolean {
        backupDirectory.deleteRecursively()
        if (activeDirectory.exists() && !activeDirectory.renameTo(backupDirectory)) {
            throw IOException("Das vorhandene EPG-Senderverzeichnis konnte nicht gesichert werden.")
        }
        return try {
            if (!temporaryDirectory.renameTo(activeDirectory)) {
                temporaryDirectory.copyRecursively(activeDirectory, overwrite = true)
                temporaryDirectory.deleteRecursively()
            }
            val activeIndexFile = File(activeDirectory, "channel_index.dat")
            EpgStorage.validateDataFile(activeIndexFile)
            val validDataFileCount = activeDirectory
                .listFiles()
                .orEmpty()
                .filter { it.isDirectory }
                .flatMap { providerDirectory ->
                    File(providerDirectory, "channels").listFiles(
                        FileFilter { file ->
                            file.isFile && file.name.endsWith(".xml") && file.length() > 0L
                        }
                    ).orEmpty().toList()
                }
            if (validDataFileCount.isEmpty()) {
                throw IOException("Der neue EPG-Bestand enthält keine gültigen Senderdateien.")
            }
            backupDirectory.deleteRecursively()
        } catch (error: Exception) {
            // Roll back to the previous directory if the new one cannot be activated
            activeDirectory.deleteRecursively()
            if (backupDirectory.exists()) {
                // The result of this rename is not checked, and the original error is rethrown
                // either way.
                backupDirectory.renameTo(activeDirectory)
            }
            throw error
        }
    }

    private fun removeTemporaryChannelsDirectory(temporaryDirectory: File): Boolean = temporaryDirectory.deleteRecursively()
}
