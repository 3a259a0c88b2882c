package eu.zallerex.tvplayer

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun writeTemporaryDataFile(
    onProgress: (Int) -> Unit,
    channelPrograms: List<EpgChannelPrograms>,
    temporaryFile: File
) {
    onProgress(0)

    val normalized = channelPrograms.mapNotNull {
        currentCoroutineContext().ensureActive()
        EpgStorage.normalizeChannelPrograms(it)
    }

    val programsByChannel = normalized
        .groupBy { it.epgChannelId }

    val channels = programsByChannel.mapNotNull { (channelId, list) ->
        currentCoroutineContext().ensureActive()

        val safeChannelId = channelId.trim()
            .take(256)

        // A blank or ignored id drops the whole channel together with its programmes.
        if (safeChannelId.isEmpty() || EpgStorage.isIgnoredEpgChannelId(safeChannelId)) {
            return@mapNotNull null
        }

        val displayNames = linkedSetOf<String>()
        list.flatMap { it.displayNames }.forEach { displayName ->
            if (displayNames.size >= 256) return@forEach
            displayName.trim()
                .take(256)
                .takeIf { it.isNotBlank() }
                ?.let(displayNames::add)
        }
        // The channel id is kept as a fallback name only while there is still room under the
        // 256-name cap.
        if (displayNames.size < 256) {
            displayNames.add(safeChannelId)
        }

        EpgChannelPrograms(
            epgChannelId = safeChannelId,
            displayNames = displayNames,
            programmes = list
                .flatMap { it.programmes }
                .sortedWith(compareBy<EpgProgramme> { it.startEpochMillis }.thenBy { it.stopEpochMillis })
        )
    }.sortedBy { program ->
        val primaryName = program.displayNames.firstOrNull().orEmpty()
        // Channels are ordered by their first display name, falling back to the id when that name
        // is blank.
        EpgStorage.normalizedLookupKey(primaryName.ifBlank { program.epgChannelId })
    }

    // Checked before the file is touched, so an oversized list leaves any existing temporary file
    // in place.
    if (channels.size > 100000) {
        throw IOException("Die Anzahl der EPG-Sender überschreitet das erlaubte Limit.")
    }

    val parent = temporaryFile.parentFile
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
        throw IOException("Das private EPG-Verzeichnis konnte nicht erstellt werden.")
    }
    EpgStorage.deleteFileIfExists(temporaryFile)
    try {
        DataOutputStream(BufferedOutputStream(FileOutputStream(temporaryFile))).use { output ->
            // Header: magic number, format version, channel count
            output.writeInt(1162889009)
            output.writeInt(2)
            output.writeInt(channels.size)

            channels.forEachIndexed { index, channel ->
                currentCoroutineContext().ensureActive()
                EpgStorage.writeString(output, channel.epgChannelId)
                // Capped at 99 so that 100 is reported only after validation succeeds. With 4
                // channels the steps are 25, 50, 75, 99.
                val progress = (((index + 1) * 100) / channels.size.coerceAtLeast(1)).coerceIn(0, 99)
                onProgress(progress)

                val displayNames = channel.displayNames
                    .map { it.trim().take(256) }
                    .filter(String::isNotBlank)
                    .distinct()
                    .take(256)
                output.writeInt(displayNames.size)
                displayNames.forEach { EpgStorage.writeString(output, it) }

                if (channel.programmes.size > 1000000) {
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
                    // Yields at programme indices 0, 512, 1024 and so on, and again after each
                    // channel.
                    if (programIndex % 512 == 0) EpgProcessingDispatcher.cooperate()
                }
                EpgProcessingDispatcher.cooperate()
            }
            output.flush()
        }
        // This runs after use has closed the stream, so every buffered byte is already in the file
        // being checked.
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
