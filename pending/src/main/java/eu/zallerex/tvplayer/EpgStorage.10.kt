package eu.zallerex.tvplayer

import android.content.Context
import android.util.Xml
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

object EpgStorage {
    enum class EpgDataSource {
        SERVER,
        LOCAL,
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

    internal fun channelFileName(epgChannelId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(epgChannelId.trim().toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 so negative bytes still format as two hex digits; the name
        // is always 64 hex characters plus ".xml", and ids differing only in surrounding spaces
        // share one file.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) } + ".xml"
    }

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
                            // A missing or unparsable start or stop becomes 0, so such programmes
                            // and those with zero or negative length are dropped.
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
                // Programmes with the same start and stop collapse to one, and the one read later
                // wins. Example: two entries for 1000–2000 leave only the second.
                programmes
                    .associateBy { it.startEpochMillis to it.stopEpochMillis }
                    .values
                    .sortedWith(
                        compareBy<EpgProgramme> { it.startEpochMillis }
                            .thenBy { it.stopEpochMillis }
                    )
            }
        }

    /**
     * applicationContext makes the path independent of which Context is passed.
     */
    internal fun epgDirectory(context: Context): File =
        File(context.applicationContext.filesDir, "epg")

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

    private fun resolveIndexedSourceChannel(
        indexedSourceFile: IndexedSourceFile,
        requestedChannelName: String,
    ): IndexedSourceChannel? {
        val requested = requestedChannelName.trim()
        if (requested.isBlank()) return null
        val lookup = indexedSourceFile.lookup
        val requestedExactKey = exactChannelMatchKey(requested)
        // Several normalized keys can match; the smallest channel index wins, so the channel
        // appearing earlier in the file takes precedence.
        val requestedKeys = buildLookupKeys(requested)
        // Reihenfolge: exakter Anzeigename, normalisierter Anzeigename, exakte ID, normalisierte ID
        val index = lookup.exactDisplayName[requestedExactKey]
            ?: requestedKeys.mapNotNull { lookup.normalizedDisplayName[it] }.minOrNull()
            ?: lookup.exactChannelId[requestedExactKey]
            ?: requestedKeys.mapNotNull { lookup.normalizedChannelId[it] }.minOrNull()
            ?: return null
        // An index outside the channel list yields null rather than throwing.
        return indexedSourceFile.channels.getOrNull(index)
    }

    private suspend fun readIndexedSourceChannel(
        indexedSourceFile: IndexedSourceFile,
        indexedChannel: IndexedSourceChannel,
    ): EpgChannelPrograms =
        withContext(EpgProcessingDispatcher.dispatcher) {
            EpgStorage.readIndexedSourceChannelBlock(indexedChannel, indexedSourceFile)
        }

    private fun memoryUsageText(): String {
        val runtime = Runtime.getRuntime()
        // Integer division floors to whole MiB. Example: 50,000,000 used bytes shows as 47.
        val usedBytes = runtime.totalMemory() - runtime.freeMemory()
        return "heapUsedMiB=${usedBytes / 1_048_576}, " +
            "heapCommittedMiB=${runtime.totalMemory() / 1_048_576}, " +
            "heapMaxMiB=${runtime.maxMemory() / 1_048_576}"
    }

    internal fun normalizeChannelPrograms(channelPrograms: EpgChannelPrograms): EpgChannelPrograms? {
        // The id is capped at 256 characters; a blank or ignored id drops the whole channel.
        val epgChannelId = channelPrograms.epgChannelId.trim().take(256)
            .takeIf { it.isNotEmpty() && !isIgnoredEpgChannelId(it) }
            ?: return null
        val displayNames = buildSet {
            for (name in channelPrograms.displayNames) {
                // At most 256 distinct display names are kept, and the channel id is added only if
                // there is still room.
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

    internal fun normalizeProgramme(programme: EpgProgramme, fallbackEpgChannelId: String): EpgProgramme? {
        // Same 256-character cap as the channel id, so a fallback id matches its channel exactly.
        val epgChannelId = programme.epgChannelId.trim().ifBlank { fallbackEpgChannelId }.take(256)
        if (epgChannelId.isEmpty() || isIgnoredEpgChannelId(epgChannelId)) return null
        // Same rule as the XML reader: start must be positive and stop strictly later.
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
        // A missing or zero-length file yields an empty list rather than a header error.
        if (!file.isFile || file.length() <= 0L) return emptyList()
        val selectedChannelId = requestedChannelName
            ?.let { resolveBestEpgChannelIdFromFile(file, it) }
        // A name that resolves to no channel returns an empty list without opening the data
        // stream.
        if (requestedChannelName != null && selectedChannelId == null) return emptyList()
        try {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                validateHeader(input)
                val channelCount = input.readInt()
                validateChannelCount(channelCount)
                val channels = mutableListOf<EpgChannelPrograms>()
                repeat(channelCount) {
                    // Checked per channel and per programme so cancelling a large read takes
                    // effect promptly.
                    coroutineContext.ensureActive()
                    val epgChannelId = readString(input)
                    val displayNames = readDisplayNames(input, epgChannelId)
                    val programmeCount = input.readInt()
                    validateProgrammeCount(programmeCount)
                    // Programmes of channels that were not requested are still read and discarded,
                    // because the format is sequential and this is the only way to reach the next
                    // channel.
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
                        // A single requested channel ends the read at its first match; the rest of
                        // the file is never parsed.
                        if (requestedChannelName != null) return channels
                    }
                }
                return channels
            }
        } catch (exception: EOFException) {
            throw IOException("Die gespeicherte EPG-Datei ist unvollständig.", exception)
        }
    }
}
