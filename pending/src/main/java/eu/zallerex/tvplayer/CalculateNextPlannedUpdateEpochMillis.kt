package eu.zallerex.tvplayer

import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.FileInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun calculateNextPlannedUpdateEpochMillis(
    context: Context,
    source: EpgStorage.EpgDataSource
): Long {
        val dataFile = EpgStorage.sourceDataFile(context, source)
        // A missing or empty data file yields 0, meaning no planned update.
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
                // Display names are not needed here but must be read past to reach the programme
                // count.
                repeat(displayNameCount) { EpgStorage.skipString(input) }
                val programmeCount = input.readInt()
                EpgStorage.validateProgrammeCount(programmeCount)
                // Holds the latest stop time of this channel; a channel with no stop time above 0
                // is ignored.
                var newestProgrammeEnd = 0L
                repeat(programmeCount) {
                    val programme = EpgStorage.readProgramme(input, channelId)
                    if (programme.stopEpochMillis > newestProgrammeEnd) newestProgrammeEnd = programme.stopEpochMillis
                }
                // Keeps the smallest per-channel latest stop. Channels ending at day 5 and day 3
                // give day 3 minus 86,400,000 ms.
                if (newestProgrammeEnd > 0L && newestProgrammeEnd < nextProgrammeEnd) nextProgrammeEnd = newestProgrammeEnd
                EpgProcessingDispatcher.cooperate()
            }
            // Ein Tag vor dem frühesten Kanal-Ende, das zuletzt ausläuft; 0 wenn keine Programme vorhanden sind.
            if (nextProgrammeEnd != Long.MAX_VALUE) (nextProgrammeEnd - 86_400_000L).coerceAtLeast(1L) else 0L
        }
    }
