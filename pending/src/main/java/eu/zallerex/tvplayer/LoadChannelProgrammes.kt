package eu.zallerex.tvplayer

import android.content.Context

internal suspend fun loadChannelProgrammes(
    context: Context,
    channelId: String,
    channelName: String
): List<EpgProgramme> {
    // Surrounding whitespace in the name is ignored; no stored file means no programmes.
    val channelFile = EpgStorage.resolveChannelFile(context, channelId, channelName.trim())
        ?: return emptyList()
    return EpgStorage.readStoredChannelProgrammes(channelFile)
}
