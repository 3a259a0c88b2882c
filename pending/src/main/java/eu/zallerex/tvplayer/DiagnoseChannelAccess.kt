package eu.zallerex.tvplayer

import android.content.Context

internal suspend fun diagnoseChannelAccess(
    context: Context,
    channelId: String,
    cleanName: String,
    upcomingProgrammeLimit: Int,
    nowEpochMillis: Long
): EpgStorage.ChannelAccessDiagnostics {
    // The reported channelId is always cleanName, never the channelId parameter.
    val file = EpgStorage.resolveChannelFile(context, channelId, cleanName)
        ?: return EpgStorage.ChannelAccessDiagnostics(
            channelId = cleanName,
            channelDisplayName = null,
            relativePath = null,
            absolutePath = null,
            fileExists = false,
            directFileExists = EpgStorage.activeChannelIndexFile(context).isFile,
            fileSizeBytes = 0L,
            totalProgrammeCount = 0,
            programmeWindow = EpgStorage.ProgrammeWindow(
                currentProgramme = null,
                upcomingProgrammes = emptyList()
            ),
            ready = false,
            message = "Keine Senderdatei f\u00fcr die channelId gefunden.",
            errorMessage = null
        )

    // Read errors become a not-ready result carrying the exception message instead of propagating.
    return try {
        val programmes: List<EpgProgramme> =
            EpgStorage.readStoredChannelProgrammes(file)
        // Start is inclusive and stop exclusive, so a programme ending exactly now is not current;
        // with overlaps, the last match wins.
        val currentProgramme = programmes.lastOrNull { programme ->
            programme.startEpochMillis <= nowEpochMillis &&
                programme.stopEpochMillis > nowEpochMillis
        }
        // The limit is clamped to 0..100, e.g. 250 yields at most 100 and a negative value none.
        val upcomingProgrammes = programmes
            .filter { programme -> programme.startEpochMillis > nowEpochMillis }
            .take(upcomingProgrammeLimit.coerceIn(0, 100))

        EpgStorage.ChannelAccessDiagnostics(
            channelId = cleanName,
            channelDisplayName = programmes.firstOrNull()?.epgChannelId,
            relativePath = file.relativeTo(EpgStorage.epgDirectory(context)).path,
            absolutePath = file.absolutePath,
            fileExists = true,
            directFileExists = EpgStorage.activeChannelIndexFile(context).isFile,
            fileSizeBytes = file.length(),
            totalProgrammeCount = programmes.size,
            programmeWindow = EpgStorage.ProgrammeWindow(
                currentProgramme = currentProgramme,
                upcomingProgrammes = upcomingProgrammes
            ),
            ready = programmes.isNotEmpty(),
            message = 
                if (programmes.isEmpty()) {
                    "Senderdatei enth\u00e4lt keine Programme."
                } else {
                    "Direkter channelId-Zugriff erfolgreich."
                },
            errorMessage = null
        )
    } catch (error: Exception) {
        EpgStorage.ChannelAccessDiagnostics(
            channelId = cleanName,
            channelDisplayName = null,
            relativePath = file.relativeTo(EpgStorage.epgDirectory(context)).path,
            absolutePath = file.absolutePath,
            fileExists = true,
            directFileExists = EpgStorage.activeChannelIndexFile(context).isFile,
            fileSizeBytes = file.length(),
            totalProgrammeCount = 0,
            programmeWindow = EpgStorage.ProgrammeWindow(
                currentProgramme = null,
                upcomingProgrammes = emptyList()
            ),
            ready = false,
            message = "Senderdatei ist ungültig.",
            errorMessage = error.message
        )
    }
}
