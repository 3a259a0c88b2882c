/*
 * Fetches per-channel EPG programme lists from the server and caches each raw JSON response as a
 * file in the app cache, which is served without a request while it is younger than ten minutes.
 * readProgrammes checks the file first, then takes a per-channel mutex and checks again before a
 * semaphore-limited server call, so concurrent readers of one channel share a single download. A
 * successful save starts a background loop that deletes a file only once both the file and the
 * channel's last request are older than the maximum age.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Lädt EPG-Daten pro Sender vom Server und cached sie als JSON-Datei,
 * die 10 Minuten gültig ist. Höchstens 4 Requests laufen parallel.
 */
object EpgServerRepository {
    private const val LOG_TAG = "EpgServer"
    private const val ACTION_GET_EPG_DATA = "getEPGData"

    private const val DIRECTORY_NAME = "epg_server"
    private const val FILE_EXTENSION = ".json"
    private const val FILE_MAX_AGE_MILLIS = 10 * 60 * 1000L

    private const val MAX_PARALLEL_REQUESTS = 4
    private const val CLEANUP_INTERVAL_MILLIS = 60_000L

    /**
     * Caps concurrent loadFromServer calls across all channels at four.
     */
    private val requestPermits = Semaphore(MAX_PARALLEL_REQUESTS)
    /**
     * One Mutex per trimmed channel id, created on first use and never removed.
     */
    private val channelLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Keyed by the sanitized file stem rather than the raw id, because deleteExpiredFilesNow only
     * sees file names; ids such as "a.b" and "a b" both map to "a_b" and share one entry.
     */
    private val lastRequestedEpochMillis = ConcurrentHashMap<String, Long>()
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cleanupLock = Any()
    /**
     * Read and replaced only under cleanupLock, so at most one cleanup loop is active.
     */
    private var cleanupJob: Job? = null

    suspend fun readProgrammes(context: Context, channelId: String): List<EpgProgramme> {
        // A blank or whitespace-only id returns an empty list without touching the cache or the
        // network.
        val epgId = channelId.trim()
        if (epgId.isEmpty()) {
            return emptyList()
        }

        val appContext = context.applicationContext
        // Recorded before the read, so a file that is still being used survives the cleanup even
        // after it ages.
        lastRequestedEpochMillis[channelFile(appContext, epgId).name.removeSuffix(FILE_EXTENSION)] = System.currentTimeMillis()

        return try {
            withContext(Dispatchers.IO) {
                val file = channelFile(appContext, epgId)

                // Freier Hit: blockiert weder andere Sender noch wartet es am Request-Limit.
                readFreshFile(file, epgId)?.let { return@withContext it }

                val channelLock = channelLocks.getOrPut(epgId) { Mutex() }
                channelLock.withLock {
                    // Erneut prüfen: ein anderer Request desselben Senders kann gerade gespeichert haben.
                    readFreshFile(file, epgId)?.let { return@withLock it }

                    // The permit is taken inside the channel lock, so a channel waiting for the
                    // limit blocks only its own later callers.
                    requestPermits.withPermit {
                        loadFromServer(appContext, epgId, file)
                    }
                }
            }
        } catch (exception: CancellationException) {
            // Coroutine cancellation is rethrown so the generic handler below does not turn it
            // into an empty list.
            throw exception
        } catch (exception: Exception) {
            Log.w(LOG_TAG, "EPG für Sender $epgId konnte nicht geladen werden: ${exception.message}")
            // Network and parse failures become an empty list, and nothing is cached, so the next
            // call tries again.
            emptyList()
        }
    }

    suspend fun deleteExpiredFiles(context: Context) {
        withContext(Dispatchers.IO) {
            deleteExpiredFilesNow(context.applicationContext)
        }
    }

    private suspend fun loadFromServer(
        context: Context,
        channelId: String,
        file: File
    ): List<EpgProgramme> {
        val preferences = context.appDataStore.data.first()
        val token = (preferences[AppPreferenceKeys.API_TOKEN] ?: "").trim()
        if (token.isEmpty()) {
            return emptyList()
        }

        val response = ServerApi.sendPost(
            mapOf(
                "action" to ACTION_GET_EPG_DATA,
                "channel_id" to channelId,
                "token" to token
            )
        )
        // Any state other than "ok" (case-insensitive), including a missing one, counts as a
        // rejection, and nothing is written.
        if (!response.optString("state").equals("ok", ignoreCase = true)) {
            Log.w(LOG_TAG, "getEPGData abgelehnt: Sender=$channelId, otp=${response.optString("otp")}")
            return emptyList()
        }

        val programmes = parseProgrammes(response, channelId)

        // Daten werden sofort genutzt. Falls das Schreiben scheitert, bleiben sie zumindest im RAM.
        try {
            // The full raw response is stored, so readFreshFile parses it exactly as a fresh
            // reply.
            writeFileAtomically(file, response.toString())
            // Cleanup is scheduled only after a successful write.
            scheduleCleanup(context)
        } catch (exception: Exception) {
            Log.w(LOG_TAG, "EPG-Datei für Sender $channelId nicht gespeichert: ${exception.message}")
        }

        Log.d(LOG_TAG, "getEPGData: Sender=$channelId, Programme=${programmes.size}")
        return programmes
    }

    private fun readFreshFile(file: File, channelId: String): List<EpgProgramme>? {
        if (!file.isFile) {
            return null
        }
        // Age is measured from the last modification: a file written nine minutes ago is fresh,
        // one written exactly ten minutes ago is stale.
        if (System.currentTimeMillis() - file.lastModified() >= FILE_MAX_AGE_MILLIS) {
            return null
        }

        return try {
            parseProgrammes(JSONObject(file.readText()), channelId)
        } catch (_: Exception) {
            // A malformed cache file is deleted, so the caller falls through to a server request.
            file.delete()
            null
        }
    }

    private fun parseProgrammes(response: JSONObject, channelId: String): List<EpgProgramme> {
        // Falls back to the requested id when epg_id is missing or blank.
        val sourceEpgId = response.optString("epg_id").trim().ifEmpty { channelId }
        val programmes = response.optJSONArray("programmes") ?: return emptyList()
        return buildList(programmes.length()) {
            for (index in 0 until programmes.length()) {
                val item = programmes.optJSONObject(index) ?: continue
                val startSeconds = item.optLong("start")
                val stopSeconds = item.optLong("stop")
                // start and stop are in seconds, and missing values read as 0; zero-length or
                // reversed entries are dropped. For example, start 1000 with stop 1600 becomes
                // 1_000_000 to 1_600_000 ms.
                if (startSeconds <= 0L || stopSeconds <= startSeconds) {
                    continue
                }
                add(
                    EpgProgramme(
                        epgChannelId = sourceEpgId,
                        startEpochMillis = startSeconds * 1000L,
                        stopEpochMillis = stopSeconds * 1000L,
                        title = item.optString("title").trim(),
                        description = item.optString("desc").trim(),
                        titleLanguage = item.optString("title_lang").trim(),
                        descriptionLanguage = item.optString("desc_lang").trim()
                    )
                )
            }
        }.sortedBy { it.startEpochMillis }
    }

    private fun writeFileAtomically(file: File, content: String) {
        file.parentFile?.mkdirs()
        // The temp file sits in the same directory, so the rename stays on one filesystem and
        // readers never see partly written JSON.
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")
        temporaryFile.writeText(content)
        // If the rename fails, the target is deleted and the rename retried; a second failure
        // removes the temp file and throws, and loadFromServer logs that.
        if (!temporaryFile.renameTo(file)) {
            file.delete()
            if (!temporaryFile.renameTo(file)) {
                temporaryFile.delete()
                throw IOException("Datei konnte nicht ersetzt werden.")
            }
        }
    }

    private fun scheduleCleanup(context: Context) {
        synchronized(cleanupLock) {
            if (cleanupJob?.isActive == true) {
                return
            }
            // Waits a minute, cleans, and repeats while any file remains; once the directory is
            // empty the loop ends, and the next save starts a new one.
            cleanupJob = cleanupScope.launch {
                do {
                    delay(CLEANUP_INTERVAL_MILLIS)
                } while (deleteExpiredFilesNow(context) != 0)
            }
        }
    }

    private fun deleteExpiredFilesNow(context: Context): Int {
        val now = System.currentTimeMillis()
        var remaining = 0

        // A missing directory yields null from listFiles, which is treated as empty.
        directory(context).listFiles().orEmpty().forEach { file ->
            val channelId = file.name.removeSuffix(FILE_EXTENSION)
            val fileExpired = now - file.lastModified() >= FILE_MAX_AGE_MILLIS
            // A channel not requested since the process started counts as requested at time 0, so
            // only the file age decides.
            val requestExpired = now - (lastRequestedEpochMillis[channelId] ?: 0L) >= FILE_MAX_AGE_MILLIS

            // Nur löschen, wenn die Datei veraltet ist UND der Sender seitdem nicht mehr angefragt wurde.
            if (fileExpired && requestExpired) {
                file.delete()
                // Dropping the entry keeps the map from growing with channels that are no longer
                // used.
                lastRequestedEpochMillis.remove(channelId)
            } else {
                remaining += 1
            }
        }
        return remaining
    }

    private fun directory(context: Context): File {
        return File(context.cacheDir, DIRECTORY_NAME)
    }

    private fun channelFile(context: Context, channelId: String): File {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // so "ard.de" maps to "ard_de.json".
        val safeName = channelId.replace(Regex("[^A-Za-z0-9_-]"), "_") + FILE_EXTENSION
        return File(directory(context), safeName)
    }
}
