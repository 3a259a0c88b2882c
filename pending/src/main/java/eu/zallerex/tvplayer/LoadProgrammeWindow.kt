package eu.zallerex.tvplayer

import android.content.Context

internal suspend fun loadProgrammeWindow(
    context: Context,
    channelId: String,
    channelName: String
): List<EpgProgramme> {
    // The name is trimmed before lookup; an unresolved channel gives an empty list.
    val channelFile = EpgStorage.resolveChannelFile(context, channelId, channelName.trim())
        ?: return emptyList()
    return EpgStorage.readStoredChannelProgrammes(channelFile)
}
