package eu.zallerex.tvplayer

import java.io.BufferedInputStream
import java.io.DataInputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun readIndexedSourceChannel(
    indexedSourceFile: EpgStorage.IndexedSourceFile,
    indexedChannel: EpgStorage.IndexedSourceChannel
): EpgChannelPrograms {
    val programmes = ArrayList<EpgProgramme>(indexedChannel.programmeCount)
    // use closes the stream and its channel even when cancellation throws mid-read.
    indexedSourceFile.file.inputStream().use { rawInput ->
        // Seek to this channel's programme block inside the indexed file
        rawInput.channel.position(indexedChannel.programmeDataOffset)
        val input = DataInputStream(BufferedInputStream(rawInput, 64 * 1024))
        repeat(indexedChannel.programmeCount) {
            // Checked before every record, so reading a large block can be cancelled.
            currentCoroutineContext().ensureActive()
            programmes += EpgStorage.readProgramme(input, indexedChannel.epgChannelId)
        }
    }
    // Display names come from the index entry, not from the programme data.
    return EpgChannelPrograms(
        channelId = indexedChannel.epgChannelId,
        displayNames = indexedChannel.displayNames,
        programmes = programmes
    )
}
