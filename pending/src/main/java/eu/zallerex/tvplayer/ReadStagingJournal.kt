package eu.zallerex.tvplayer

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.io.use
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun readStagingJournal(journalFile: File): EpgChannelPrograms =
    DataInputStream(BufferedInputStream(FileInputStream(journalFile))).use { input ->
        if (input.readInt() != 1162889777) {
            throw IOException("Das EPG-Staging-Journal besitzt eine ungültige Kennung.")
        }
        if (input.readInt() != 1) {
            throw IOException("Das EPG-Staging-Journal besitzt eine nicht unterstützte Version.")
        }
        // The channel id is trimmed and capped at 256 characters, like each alias.
        val canonicalChannelId = EpgStorage.readString(input).trim().take(256)
        val aliasCount = input.readInt()
        // Rejects negative or oversized counts before any alias is read.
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
        // The canonical id is always part of the alias set, even if no alias matched it.
        aliases.add(canonicalChannelId)

        val validatedProgrammes = ArrayList<EpgProgramme>()
        // Blöcke bis zum Dateiende: Länge, danach Programmanzahl und Programme.
        while (true) {
            // Cancellation is checked once per block.
            currentCoroutineContext().ensureActive()
            val bufferedLength = try {
                input.readInt()
            } catch (_: EOFException) {
                break
            }
            // Caps the per-block allocation at 64,000,000 bytes.
            if (bufferedLength <= 0 || bufferedLength > 64000000) {
                throw IOException("Das EPG-Staging-Journal enthält eine ungültige Blocklänge.")
            }
            val bufferedChunk = ByteArray(bufferedLength)
            input.readFully(bufferedChunk)
            DataInputStream(BufferedInputStream(ByteArrayInputStream(bufferedChunk))).use { chunk ->
                val programmeCount = chunk.readInt()
                // Counted in Long across all blocks. For example, 999,990 stored plus 20 new
                // exceeds the 1,000,000 limit.
                if (
                    programmeCount < 0 ||
                    validatedProgrammes.size.toLong() + programmeCount > 1000000L
                ) {
                    throw IOException(
                        "Die Anzahl der Programme für den EPG-Sender $canonicalChannelId überschreitet das erlaubte Limit.",
                    )
                }
                repeat(programmeCount) {
                    validatedProgrammes.add(
                        EpgProgramme(
                            channelId = canonicalChannelId,
                            startEpochMillis = chunk.readLong(),
                            stopEpochMillis = chunk.readLong(),
                            title = EpgStorage.readString(chunk),
                            description = EpgStorage.readString(chunk),
                            category = EpgStorage.readString(chunk),
                            artworkUrl = EpgStorage.readString(chunk),
                        ),
                    )
                }
            }
        }
        // A journal without programmes is an error, not an empty channel.
        if (validatedProgrammes.isEmpty()) {
            throw IOException("Das EPG-Staging-Journal enthält keine Programme.")
        }

        // The sort is stable, so the file's first entry wins among equal keys. Only the first of
        // each start, stop and title is kept.
        val orderedProgrammes = validatedProgrammes.sortedWith(
            compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis },
        )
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
