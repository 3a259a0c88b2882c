package eu.zallerex.tvplayer

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object EpgStorage {

    private const val CACHE_FORMAT_VERSION = 2

    private const val MAX_DISPLAY_NAME_LENGTH = 256

    /**
     * Reads the file twice: one pass picks the channel id, and this pass collects that channel's
     * programmes. A file replaced between the passes may yield an empty window.
     */
    private suspend fun readProgrammeWindowFromFile(
        file: File,
        requestedChannelName: String,
        nowEpochMillis: Long,
        upcomingProgrammeLimit: Int
    ): ProgrammeWindow {
        // A missing or empty file yields an empty window, not an error.
        if (!file.isFile || file.length() <= 0L) {
            return ProgrammeWindow(null, emptyList())
        }

        val readChannelId = resolveBestEpgChannelIdFromFile(file, requestedChannelName)
            ?: return ProgrammeWindow(null, emptyList())

        // The returns inside use leave the whole function directly and close the stream. Only
        // thrown errors reach getOrElse.
        runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                validateHeader(input)

                val channelCount = input.readInt()
                validateChannelCount(channelCount)

                repeat(channelCount) {
                    currentCoroutineContext().ensureActive()

                    val channelId = input.readString()
                    // The display names are read only to advance the stream to the programme
                    // count.
                    input.readDisplayNames(channelId)

                    val programmeCount = input.readInt()
                    validateProgrammeCount(programmeCount)

                    // Records of other channels are skipped field by field. The format has no
                    // lengths that would allow seeking past them.
                    if (channelId != readChannelId) {
                        repeat(programmeCount) {
                            currentCoroutineContext().ensureActive()
                            input.skipProgramme()
                        }
                        // Acts as continue: moves on to the next channel record.
                        return@repeat
                    }

                    var current: EpgProgramme? = null
                    val upcoming = ArrayList<EpgProgramme>(upcomingProgrammeLimit)

                    repeat(programmeCount) {
                        currentCoroutineContext().ensureActive()

                        val programme = input.readProgramme(epgChannelId = channelId)
                        when {
                            // Intervals are half-open, [start, stop). If several programmes cover
                            // now, the last one in file order wins.
                            programme.startEpochMillis <= nowEpochMillis &&
                                programme.stopEpochMillis > nowEpochMillis -> {
                                current = programme
                            }

                            // Upcoming entries keep file order. The first upcomingProgrammeLimit
                            // of them in the file are kept, not necessarily the earliest.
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

        // Reached only when no channel record in this pass has the resolved id.
        return ProgrammeWindow(null, emptyList())
    }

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
                        // The cap is applied in file order before sorting, and all remaining
                        // records are still read to the end of the channel.
                        if (programme != null && programmes.size < programmeLimit) {
                            programmes += programme
                        }
                    }

                    // Sorted by start, with ties broken by stop.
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
        // 256 is the same bound validateDisplayNameCount allows.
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
     * Kotlin evaluates arguments left to right, so the parameter order must match the on-disk
     * field order.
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

    private fun DataInputStream.readProgrammeIfOverlapsRange(
        epgChannelId: String,
        rangeStartEpochMillis: Long,
        rangeEndEpochMillis: Long
    ): EpgProgramme? {
        val startEpochMillis = readLong()
        val stopEpochMillis = readLong()
        // Half-open overlap test. For a range [100, 200), a programme stopping at 100 or starting
        // at 200 is excluded.
        if (
            startEpochMillis >= rangeEndEpochMillis ||
            stopEpochMillis <= rangeStartEpochMillis
        ) {
            // The strings are still consumed so the stream stays aligned on the next record.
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
     * On-disk record layout: start long, stop long, then title, subtitle, description and category
     * strings.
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
     * Full structural check with no coroutine cancellation points. Blank or ignored channel ids
     * are rejected here, but not by the readers.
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
                    // Start must be positive and stop strictly after start, so zero-length
                    // programmes are rejected.
                    if (start <= 0L || stop <= start) {
                        throw IOException("Die EPG-Datei enth\u00e4lt ung\u00fcltige Programmzeiten.")
                    }
                    repeat(4) {
                        input.readString()
                    }
                }
            }

            // The file must end exactly after the last channel record.
            if (input.read() != -1) {
                throw IOException("Die EPG-Datei enth\u00e4lt unerwartete zus\u00e4tzliche Daten.")
            }
        }
    }

    internal fun validateHeader(input: DataInputStream) {
        // Header is two ints: a fixed format marker, then CACHE_FORMAT_VERSION. Any other version
        // is rejected.
        if (input.readInt() != 1162889009) {
            throw IOException("Die Datei besitzt kein g\u00fcltiges EPG-Datenformat.")
        }
        if (input.readInt() != CACHE_FORMAT_VERSION) {
            throw IOException("Die EPG-Dateiversion wird nicht unterst\u00fctzt.")
        }
    }

    internal fun validateChannelCount(channelCount: Int) {
        // Bounds are inclusive. Negative counts are rejected, since repeat would otherwise
        // silently run zero times.
        if (channelCount !in 0..100000) {
            throw IOException("Die EPG-Datei enth\u00e4lt eine ung\u00fcltige Senderanzahl.")
        }
    }

    internal fun validateDisplayNameCount(displayNameCount: Int) {
        if (displayNameCount !in 0..256) {
            throw IOException("Die EPG-Datei enth\u00e4lt eine ung\u00fcltige Aliasanzahl.")
        }
    }

    internal fun validateProgrammeCount(programmeCount: Int) {
        if (programmeCount !in 0..1000000) {
            throw IOException("Die EPG-Datei enth\u00e4lt eine ung\u00fcltige Programmanzahl.")
        }
    }

    private suspend fun resolveBestEpgChannelIdFromFile(
        file: File,
        requestedChannelName: String
    ): String? {
        val requestedName = requestedChannelName.trim()
        // A blank name returns null without opening the file.
        if (requestedName.isBlank() || !file.isFile || file.length() <= 0L) {
            return null
        }

        var bestChannelId: String? = null
        // Starting at 0 means a channel that does not match is never chosen. The strict comparison
        // keeps the first channel in file order on ties.
        var bestPriority = 0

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

                // Skipping is needed to reach the next channel header.
                repeat(programmeCount) {
                    currentCoroutineContext().ensureActive()
                    input.skipProgramme()
                }

                // An exact display name match cannot be beaten.
                if (bestPriority == 4) {
                    // Returns from inside use, so the stream is still closed.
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
        // Trimmed again because channelMatchesRequestedName passes the name through untrimmed.
        val requestedName = requestedChannelName.trim()
        if (requestedName.isBlank()) return 0

        if (displayNames.any { displayName ->
                displayName.trim().equals(requestedName, ignoreCase = true)
            }
        ) {
            return 4
        }

        val requestedKeys = buildLookupKeys(requestedName)
        // If the requested name yields no keys, levels 3 and 1 cannot match.
        if (requestedKeys.isNotEmpty() &&
            displayNames.any { displayName ->
                buildLookupKeys(displayName).any(requestedKeys::contains)
            }
        ) {
            return 3
        }

        if (epgChannelId.trim().equals(requestedName, ignoreCase = true)) {
            return 2
        }

        val channelIdKeys = buildLookupKeys(epgChannelId)
        if (requestedKeys.any(channelIdKeys::contains)) {
            return 1
        }

        return 0
    }

    private fun channelMatchesRequestedName(
        requestedChannelName: String,
        epgChannelId: String,
        displayNames: Set<String>
    ): Boolean {
        return channelMatchPriority(requestedChannelName, epgChannelId, displayNames) > 0
    }

}
