package eu.zallerex.tvplayer

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Startet lokale EPG-Aktualisierungen im Hintergrund auf dem normalen App-Prozess.
 *
 * Es läuft höchstens ein Aktualisierungsjob gleichzeitig. Der forcierte Lauf
 * umgeht die Fälligkeitsentscheidung, der normale Lauf prüft sie vorher.
 */
object LocalIptvEpgBackgroundManager {
    private const val LOG_TAG = "LocalIptvEpgWorker"
    /**
     * SupervisorJob keeps the scope usable after a failed run, so later requests still launch.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    private var rebuildJob: Job? = null

    fun enqueueRebuild(context: Context) {
        enqueueUpdate(context, force = true)
    }

    fun enqueueUpdateIfNeeded(context: Context) {
        enqueueUpdate(context, force = false)
    }

    private fun enqueueUpdate(context: Context, force: Boolean) {
        // The application context is captured so the background job never keeps the caller's
        // activity alive.
        val appContext = context.applicationContext
        // While paused for an app update, requests are dropped, not queued.
        if (EpgProcessingDispatcher.pausedForAppUpdate) return
        synchronized(lock) {
            // Ein noch aktiver Job wird nicht ein zweites Mal gestartet
            if (rebuildJob?.isActive == true) return
            // A forced request arriving during an active run is dropped too; that run keeps its
            // own force value.
            rebuildJob = applicationScope.launch {
                runEpgUpdateCheck(appContext, force)
            }
        }
    }

    fun cancelPendingWork() {
        synchronized(lock) {
            rebuildJob?.cancel()
            rebuildJob = null
        }
    }
}
