/*
 * Reads an XMLTV guide file in two streaming passes over the same file, opening it as gzip or
 * plain XML depending on its first two bytes. The first pass collects each channel id with its
 * display names and counts every programme, reporting progress from the file position. The IPTV
 * names then select the relevant channels through shared lookup keys. The second pass reads only
 * the programmes of those channels that end after the catch-up window start, buffers them per
 * channel and hands them to the caller in batches. A checkpoint follows each flush, so a later run
 * can skip programmes already delivered.
 */
package eu.zallerex.tvplayer

import android.util.Log
import android.util.Xml
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.xmlpull.v1.XmlPullParser

/**
 * Streams an XMLTV file (plain or gzip) in two passes: the first collects the channels and counts the
 * programmes, the second hands the programmes of the wanted channels over in batches per channel.
 */
class EpgXmlParser {

    /**
     * Counts only what reached the batch callback: the channels that got at least one batch, their
     * display names and the stored programmes, not the totals in the file.
     */
    data class Summary(
        val channelCount: Int,
        val displayNameCount: Int,
        val programmeCount: Long
    )

    /**
     * [startProgrammeIndex] programmes (counted over the whole file) are skipped, so a resumed run goes
     * on after the last checkpoint. [onCheckpoint] is called only after every programme counted so far
     * has been handed to [onProgrammeBatch].
     */
    suspend fun parseGzipFileByChannel(
        gzipFile: File,
        verboseProgrammeDiagnostics: Boolean,
        iptvChannelNames: Set<String>,
        requestedCatchupDays: Int,
        startProgrammeIndex: Long = 0L,
        initialProgrammeProgress: Int = 0,
        onProgress: (EpgUpdateStage, Int) -> Unit = { _, _ -> },
        onCheckpoint: suspend (Long, Int) -> Unit = { _, _ -> },
        onProgrammeBatch: suspend (EpgChannelPrograms) -> Unit
    ): Summary {
        // At least 1, so the scan percentage never divides by zero on an empty file.
        val fileBytes = gzipFile.length().coerceAtLeast(1L)
        // Maps each channel id to its display names. A second channel element with the same id
        // adds to the same set, and a repeated name is kept once, in file order.
        val channels = LinkedHashMap<String, LinkedHashSet<String>>()
        var totalProgrammes = 0L

        onProgress(EpgUpdateStage.SCAN, 0)
        readXml(gzipFile) { parser, rawInput ->
            var event = parser.eventType
            var lastPercent = -1
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "channel" -> {
                            // A missing id becomes the empty key, which the relevance filter later
                            // drops.
                            val names = channels.getOrPut(parser.getAttributeValue(null, "id").orEmpty().trim()) { LinkedHashSet() }
                            // Consumes the whole channel element, so its children are never seen
                            // by the outer loop; nextText leaves the parser on the display-name
                            // end tag.
                            while (!(parser.next() == XmlPullParser.END_TAG && parser.name == "channel")) {
                                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "display-name") {
                                    parser.nextText().trim().takeIf(String::isNotBlank)?.let(names::add)
                                }
                            }
                        }
                        "programme" -> {
                            // Every programme is counted, whatever its channel; this total is the
                            // denominator of the second pass percentage.
                            totalProgrammes++
                            if (totalProgrammes % PROGRESS_INTERVAL == 0L) {
                                coroutineContext.ensureActive()
                                EpgProcessingDispatcher.cooperate()
                                // The position is in raw file bytes, compressed ones for gzip, and
                                // buffering reads up to 64 KiB ahead. Example: position 30 MB of a
                                // 120 MB file gives 25. The cap at 99 leaves 100 for the call
                                // after the pass.
                                val percent = (rawInput.position() * 100 / fileBytes).toInt().coerceIn(0, 99)
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    onProgress(EpgUpdateStage.SCAN, percent)
                                }
                            }
                        }
                    }
                }
                event = parser.next()
            }
        }
        onProgress(EpgUpdateStage.SCAN, 100)

        // Only channels whose id or a display name shares a lookup key with an IPTV channel are kept.
        onProgress(EpgUpdateStage.PARSE_CHANNELS, 0)
        // One key set built from all IPTV names, so each guide name only needs its own keys looked
        // up.
        val wantedKeys = iptvChannelNames.flatMapTo(HashSet()) { EpgStorage.buildLookupKeys(it) }
        val relevantChannels = channels.filter { (id, names) ->
            id.isNotEmpty() && (names + id).any { name -> EpgStorage.buildLookupKeys(name).any(wantedKeys::contains) }
        }
        onProgress(EpgUpdateStage.PARSE_CHANNELS, 100)

        // The window is clamped to 1..366 days. With 7 days it starts 604,800,000 ms before now,
        // and only programmes stopping after that point are kept, including those still running at
        // that moment.
        val historyStart = System.currentTimeMillis() - requestedCatchupDays.coerceIn(1, 366) * MILLIS_PER_DAY
        val pending = LinkedHashMap<String, MutableList<EpgProgramme>>()
        var pendingCount = 0
        // Counts every programme in the file, skipped or not, so it matches both
        // startProgrammeIndex and totalProgrammes.
        var programmeIndex = 0L
        var storedProgrammes = 0L
        val emittedChannels = HashSet<String>()

        // Hands over each buffered channel in order of first appearance. A channel can therefore
        // be delivered in several batches over the run.
        suspend fun flush() {
            pending.forEach { (id, programmes) ->
                onProgrammeBatch(EpgChannelPrograms(id, relevantChannels[id].orEmpty(), programmes))
                emittedChannels += id
            }
            pending.clear()
            pendingCount = 0
        }

        // Example: index 10,000 of 40,000 gives 25. With no programmes counted it reports 99.
        fun percent(): Int = if (totalProgrammes <= 0L) 99 else (programmeIndex * 100 / totalProgrammes).toInt().coerceIn(0, 99)

        // A resumed run starts from the progress saved with its checkpoint.
        onProgress(EpgUpdateStage.ASSIGN_PROGRAMMES, initialProgrammeProgress.coerceIn(0, 99))
        readXml(gzipFile) { parser, _ ->
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name == "programme") {
                    programmeIndex++
                    if (programmeIndex > startProgrammeIndex) {
                        val channelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                        if (channelId in relevantChannels) {
                            // Leaves the parser on the programme end tag.
                            val programme = readProgramme(parser, channelId)
                            if (programme != null && programme.stopEpochMillis > historyStart) {
                                pending.getOrPut(channelId) { ArrayList() }.add(programme)
                                pendingCount++
                                storedProgrammes++
                                if (verboseProgrammeDiagnostics) {
                                    Log.d(LOG_TAG, "Programm: channel=$channelId, start=${programme.startEpochMillis}, title=${programme.title}")
                                }
                            }
                        }
                    }
                    // Flushing happens only at these 500-step marks, so the buffer can grow past
                    // BATCH_SIZE until the next mark.
                    if (programmeIndex % PROGRESS_INTERVAL == 0L) {
                        coroutineContext.ensureActive()
                        EpgProcessingDispatcher.cooperate()
                        // The checkpoint is written only after the flush, so a saved index never
                        // runs ahead of the delivered programmes. No checkpoint is written inside
                        // the skipped range, since it would not pass the resume point.
                        if (pendingCount >= BATCH_SIZE || programmeIndex % CHECKPOINT_INTERVAL == 0L) {
                            flush()
                            if (programmeIndex > startProgrammeIndex) onCheckpoint(programmeIndex, percent())
                        }
                        onProgress(EpgUpdateStage.ASSIGN_PROGRAMMES, percent())
                    }
                }
                event = parser.next()
            }
        }
        // Delivers the remainder, then marks the whole file as done at 99 before the final 100.
        flush()
        onCheckpoint(programmeIndex, 99)
        onProgress(EpgUpdateStage.ASSIGN_PROGRAMMES, 100)

        Log.d(LOG_TAG, "XMLTV gelesen: channels=${channels.size}, relevant=${relevantChannels.size}, programmes=$totalProgrammes, stored=$storedProgrammes, resumedAfter=$startProgrammeIndex")
        return Summary(
            channelCount = emittedChannels.size,
            displayNameCount = emittedChannels.sumOf { relevantChannels[it].orEmpty().size },
            programmeCount = storedProgrammes
        )
    }

    // Reads the programme element the parser stands on; null for missing or reversed times.
    private fun readProgramme(parser: XmlPullParser, channelId: String): EpgProgramme? {
        // Both times are read first because attributes are only available while the parser stands
        // on the start tag.
        val start = parseTime(parser.getAttributeValue(null, "start"))
        val stop = parseTime(parser.getAttributeValue(null, "stop"))
        var title: String? = null
        var titleLanguage = ""
        var description: String? = null
        var descriptionLanguage = ""
        // Keeps only the first title and the first desc; later ones, such as other languages, are
        // stepped over.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.name == "programme")) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when {
                parser.name == "title" && title == null -> {
                    titleLanguage = parser.getAttributeValue(null, "lang").orEmpty()
                    title = parser.nextText().trim()
                }
                parser.name == "desc" && description == null -> {
                    descriptionLanguage = parser.getAttributeValue(null, "lang").orEmpty()
                    description = parser.nextText().trim()
                }
            }
        }
        // Checked only after the element is consumed, so a rejected programme still leaves the
        // parser on its end tag.
        if (start == null || stop == null || stop <= start) return null
        return EpgProgramme(channelId, start, stop, title.orEmpty(), description.orEmpty(), titleLanguage, descriptionLanguage)
    }

    /**
     * Inline, so the block can call the suspending checks and flush of the caller.
     */
    private inline fun readXml(file: File, block: (XmlPullParser, CountingFileInput) -> Unit) {
        CountingFileInput(FileInputStream(file)).use { rawInput ->
            val buffered = BufferedInputStream(rawInput, 65536)
            // Peeks at the two gzip magic bytes and rewinds, so a plain file is parsed from its
            // first byte.
            buffered.mark(2)
            val gzip = buffered.read() == 0x1F && buffered.read() == 0x8B
            buffered.reset()
            val input: InputStream = if (gzip) GZIPInputStream(buffered, 65536) else buffered
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(input, null)
            block(parser, rawInput)
        }
    }

    // The file position of the underlying stream, for progress over the compressed or plain bytes.
    private class CountingFileInput(private val input: FileInputStream) : InputStream() {
        /**
         * The channel position counts the bytes read from the file, not the decompressed or parsed
         * ones.
         */
        fun position(): Long = input.channel.position()
        override fun read(): Int = input.read()
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int = input.read(buffer, offset, length)
        override fun close() = input.close()
    }

    private companion object {
        const val LOG_TAG = "EpgXmlParser"
        /**
         * Cancellation, yielding and progress run every 500 programmes; checkpoints every 20,000;
         * a flush at 8,000 buffered programmes.
         */
        const val PROGRESS_INTERVAL = 500L
        const val CHECKPOINT_INTERVAL = 20_000L
        const val BATCH_SIZE = 8_000
        const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        // XMLTV time: "yyyyMMddHHmmss +hhmm"; missing seconds are read as 00 and a missing offset as UTC.
        fun parseTime(value: String?): Long? {
            val text = value?.trim().orEmpty()
            val digits = text.takeWhile(Char::isDigit)
            // At least year to minute (12 digits) are required; more than 14 digits are cut to 14.
            if (digits.length < 12) return null
            // A value that is no valid date-time, such as month 13, gives null instead of
            // throwing.
            val dateTime = runCatching { LocalDateTime.parse(digits.take(14).padEnd(14, '0'), TIME_FORMAT) }.getOrNull() ?: return null
            val offsetText = text.drop(digits.length).trim()
            // Needs a sign and four digits: "+0130" becomes "+01:30". Any other or unparseable
            // offset falls back to UTC.
            val offset = if (offsetText.length >= 5 && (offsetText[0] == '+' || offsetText[0] == '-')) {
                runCatching { ZoneOffset.of(offsetText.take(3) + ":" + offsetText.substring(3, 5)) }.getOrNull() ?: ZoneOffset.UTC
            } else {
                ZoneOffset.UTC
            }
            return dateTime.toInstant(offset).toEpochMilli()
        }
    }
}
