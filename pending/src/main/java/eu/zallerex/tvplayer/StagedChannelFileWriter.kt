package eu.zallerex.tvplayer

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class StagedChannelFileWriter(
            private val temporaryFile: File,
            private val channelPrograms: EpgChannelPrograms
        ) {
            suspend operator fun invoke() {
                val parentDirectory = temporaryFile.parentFile
                if (parentDirectory != null && !parentDirectory.exists() && !parentDirectory.mkdirs()) {
                    throw IOException("Das private EPG-Verzeichnis konnte nicht erstellt werden.")
                }
                EpgStorage.deleteFileIfExists(temporaryFile)
                DataOutputStream(BufferedOutputStream(temporaryFile.outputStream())).use { output ->
                    // File header: magic, format version, channel count
                    output.writeInt(1162889009)
                    output.writeInt(2)
                    // Each staged file holds exactly one channel.
                    output.writeInt(1)
                    EpgStorage.writeString(output, channelPrograms.epgChannelId)
                    // Names are trimmed and cut to 256 characters before blank and duplicate
                    // removal, and at most 256 are kept. Two names differing only after character
                    // 256 count as one.
                    val displayNames = channelPrograms.displayNames.asSequence()
                        .map { it.trim().take(256) }
                        .filter { it.isNotBlank() }
                        .distinct()
                        .take(256)
                        .toList()
                    output.writeInt(displayNames.size)
                    displayNames.forEach { displayName -> EpgStorage.writeString(output, displayName) }
                    // At most one million programmes per channel. Past that, this throws after the
                    // header and names are already written.
                    if (channelPrograms.programmes.size > 1000000) {
                        throw IOException("Die Anzahl der Programme für den EPG-Sender ${channelPrograms.epgChannelId} überschreitet das erlaubte Limit.")
                    }
                    output.writeInt(channelPrograms.programmes.size)
                    // Each programme is written as start and stop millis as longs, then title,
                    // description and their two language strings.
                    channelPrograms.programmes.forEachIndexed { index, programme ->
                        coroutineContext.ensureActive()
                        output.writeLong(programme.startEpochMillis)
                        output.writeLong(programme.stopEpochMillis)
                        EpgStorage.writeString(output, programme.title)
                        EpgStorage.writeString(output, programme.description)
                        EpgStorage.writeString(output, programme.titleLanguage)
                        EpgStorage.writeString(output, programme.descriptionLanguage)
                        // Yields at index 0, 512, 1024 and so on, so a large channel does not hold
                        // the dispatcher for the whole write.
                        if (index % 512 == 0) EpgProcessingDispatcher.cooperate()
                    }
                    output.flush()
                }
                // Validation runs after use has closed the stream, so all buffered bytes are
                // already written.
                EpgStorage.validateDataFile(temporaryFile)
            }
        }
