package eu.zallerex.tvplayer

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.util.LinkedHashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Liest eine Quelldatei und merkt sich je Kanal die Byteposition der Programmdaten. Die
 * Programmdatensätze selbst werden übersprungen und nicht im Speicher gehalten.
 */
internal suspend fun EpgStorage.indexSourceDataFile(file: File): EpgStorage.IndexedSourceFile =
    withContext(Dispatchers.IO) {
        val channels = mutableListOf<EpgStorage.IndexedSourceChannel>()
        // The counter sits under DataInputStream, so byteCount is the logical read offset, not how
        // far the buffer has read ahead.
        val input = EpgStorage.CountingInputStream(file.inputStream().buffered(262144))
        DataInputStream(input).use { stream ->
            if (stream.readInt() != 1162889009) {
                throw IOException("Die EPG-Quelldatei besitzt kein gültiges Format.")
            }
            if (stream.readInt() != 2) {
                throw IOException("Die EPG-Quelldateiversion wird nicht unterstützt.")
            }
            val channelCount = stream.readInt().also(EpgStorage::validateChannelCount)
            repeat(channelCount) {
                // Cancellation is checked once per channel, not per programme.
                coroutineContext.ensureActive()
                val id = stream.readString()
                val displayNameCount = stream.readInt().also(EpgStorage::validateDisplayNameCount)
                // Duplicate display names collapse; first-seen order is kept.
                val displayNames = LinkedHashSet<String>()
                repeat(displayNameCount) { displayNames += stream.readString() }

                val programmeCount = stream.readInt().also(EpgStorage::validateProgrammeCount)
                // Taken after the programme count, so it points at the first programme record.
                // With zero programmes it equals the next channel's start.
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
            // The whole file must be consumed, so trailing bytes are rejected. Truncation already
            // fails in the reads above.
            if (input.byteCount != file.length()) {
                throw IOException("Die EPG-Quelldatei enthält unerwartete zusätzliche Daten.")
            }
        }
        EpgStorage.IndexedSourceFile(file, channels)
    }
