package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Prüft, ob die lokalen EPG-Daten aktualisiert werden müssen, und startet bei
 * Bedarf den Neuaufbau.
 *
 * Eine Aktualisierung läuft, wenn sie erzwungen ist, keine gültigen Daten
 * vorliegen, die geplante Aktualisierung fällig ist oder ein offener
 * Checkpoint existiert.
 */
internal suspend fun checkLocalEpgFreshness(
    existingDataAvailable: Ref.BooleanRef,
    scope: CoroutineScope,
    appContext: Context,
    force: Boolean,
    playlists: List<LocalIptvPlaylist>,
    updateStarted: Ref.BooleanRef
) {
    // Any error while checking storage counts as missing data, which forces a run.
    existingDataAvailable.element = runCatching {
        EpgStorage.hasValidEpgData(appContext)
    }.getOrDefault(false)
    val updateDue = AppSettingsStorage.isEpgUpdateDue(
        appContext,
        EpgStorage.EpgDataSource.LOCAL
    )
    // A leftover checkpoint always forces a run, even when data is valid and nothing is due.
    val checkpointExists = EpgUpdateCheckpoint.load(
        appContext,
        EpgStorage.EpgDataSource.LOCAL
    ) != null
    val shouldRun = force || !existingDataAvailable.element || updateDue || checkpointExists

    Log.d(
        "LocalIptvEpgWorker",
        "Lokale EPG-Aktualitätsprüfung: force=$force, existingDataAvailable=${existingDataAvailable.element}, " +
            "plannedUpdateDue=$updateDue, pendingCheckpointAvailable=$checkpointExists, " +
            "updateDue=$shouldRun, playlistCount=${playlists.size}"
    )

    // Nothing is due, so the current data is marked available.
    if (!shouldRun) {
        AppState.markEpgDataAvailable()
        return
    }

    AppState.markEpgUpdateStarted(existingDataAvailable.element)
    // Set before the rebuild, so the caller sees it even if the rebuild throws.
    updateStarted.element = true
    LocalIptvPlaylistRepository.rebuildLocalEpg(appContext, playlists)
}

/**
 * Runs the freshness check over the stored playlists. A failure after the update was started marks
 * it failed, keeping any data that was there before.
 */
internal suspend fun runEpgUpdateCheck(appContext: Context, force: Boolean) {
    val existingDataAvailable = Ref.BooleanRef()
    val updateStarted = Ref.BooleanRef()
    try {
        val playlists = LocalIptvPlaylistRepository.readPlaylists(appContext)
        coroutineScope {
            checkLocalEpgFreshness(existingDataAvailable, this, appContext, force, playlists, updateStarted)
        }
    } catch (error: CancellationException) {
        if (updateStarted.element) AppState.markEpgUpdateFailed(existingDataAvailable.element)
        throw error
    } catch (error: Exception) {
        Log.e("LocalIptvEpgWorker", "Lokale EPG-Aktualisierung ist fehlgeschlagen.", error)
        if (updateStarted.element) AppState.markEpgUpdateFailed(existingDataAvailable.element)
    }
}
