package eu.zallerex.tvplayer

import android.content.Context

internal suspend fun loadProgrammesInTimeRange(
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
