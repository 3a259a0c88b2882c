package eu.zallerex.tvplayer

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object EpgStorage {
    private val writeMutex = Mutex()

    enum class FullClearReason { USER_DISCONNECT, INVALID_USER, FULL_APP_DATA_RESET, APP_UPDATE_STORAGE, SERVER_EPG_REMOVED }

    suspend fun readProgrammesForChannelInTimeRange(context: Context, channelName: String, channelId: String, rangeStartEpochMillis: Long, rangeEndEpochMillis: Long, programmeLimit: Int): List<EpgProgramme> {
        // && binds tighter than ||, so this returns empty when both name and id are blank, or when
        // the range is empty or inverted.
        if (channelName.isBlank() && channelId.isBlank() || rangeEndEpochMillis <= rangeStartEpochMillis) return emptyList()
        // A negative limit becomes 0 and returns nothing. Larger limits are capped at one million.
        val maxProgrammes = programmeLimit.coerceIn(0, 1_000_000)
        if (maxProgrammes == 0) return emptyList()
        serverProgrammesOrNull(context, channelId)?.let { programmes ->
            return programmes.asSequence().filter { it.startEpochMillis < rangeEndEpochMillis && it.stopEpochMillis > rangeStartEpochMillis }.take(maxProgrammes).toList()
        }
        return withContext(Dispatchers.IO) { readProgrammesFromStorage(context, channelId, channelName, maxProgrammes, rangeEndEpochMillis, rangeStartEpochMillis) }
    }

    suspend fun readProgrammeWindowForChannel(context: Context, channelName: String, channelId: String = "", nowEpochMillis: Long = System.currentTimeMillis(), upcomingProgrammeLimit: Int = 5): ProgrammeWindow {
        if (channelName.isBlank() && channelId.isBlank() || nowEpochMillis <= 0L) return ProgrammeWindow(null, emptyList())
        val programmes = serverProgrammesOrNull(context, channelId) ?: withContext(Dispatchers.IO) { readStoredProgrammes(context, channelId, channelName) }
        // lastOrNull picks the later-listed entry if several programmes span now. Upcoming entries
        // are capped at 100.
        return ProgrammeWindow(programmes.lastOrNull { it.startEpochMillis <= nowEpochMillis && it.stopEpochMillis > nowEpochMillis }, programmes.asSequence().filter { it.startEpochMillis > nowEpochMillis }.take(upcomingProgrammeLimit.coerceIn(0, 100)).toList())
    }

    suspend fun diagnoseChannelAccess(context: Context, channelName: String, channelId: String = "", nowEpochMillis: Long = System.currentTimeMillis(), upcomingProgrammeLimit: Int = 1): ChannelAccessDiagnostics {
        val trimmedName = channelName.trim()
        serverProgrammesOrNull(context, channelId)?.let { programmes ->
            val current = programmes.lastOrNull { it.startEpochMillis <= nowEpochMillis && it.stopEpochMillis > nowEpochMillis }
            val upcoming = programmes.filter { it.startEpochMillis > nowEpochMillis }.take(upcomingProgrammeLimit.coerceIn(0, 100))
            // Server data has no stored-file details, so those fields stay null, false or zero.
            return ChannelAccessDiagnostics(trimmedName, programmes.firstOrNull()?.epgChannelId, null, null, false, false, 0, programmes.size, ProgrammeWindow(current, upcoming), programmes.isNotEmpty(), if (programmes.isEmpty()) "Server-EPG ohne Programme." else "Server-EPG (getEPGData).", null)
        }
        return withContext(Dispatchers.IO) { readChannelDiagnosticsFromStorage(context, channelId, trimmedName, upcomingProgrammeLimit, nowEpochMillis) }
    }

    suspend fun clearTemporaryFiles(context: Context) { withContext(Dispatchers.IO) { deleteTemporaryFiles(context) } }

    /**
     * The lock is taken before switching to IO, so a full clear cannot interleave with other
     * writes that hold writeMutex.
     */
    suspend fun clearAllEpgData(context: Context, reason: FullClearReason = FullClearReason.FULL_APP_DATA_RESET) { writeMutex.withLock { withContext(Dispatchers.IO) { deleteAllEpgEntries(context, reason) } } }

    // Server EPG is only used when the channel list comes from the server; null means fall back to local storage.
    private suspend fun serverProgrammesOrNull(context: Context, channelId: String): List<EpgProgramme>? = if (IptvStorage.readChannelListSource(context) != IptvStorage.ChannelListSource.SERVER) null else EpgServerRepository.readProgrammes(context, channelId)

}
