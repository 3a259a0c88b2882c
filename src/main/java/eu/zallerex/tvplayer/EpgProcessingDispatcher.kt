/*
 * Runs EPG processing on a single background-priority daemon thread and allows at most one
 * processing task at a time through a shared mutex. Callers either call tryAcquire and must later
 * call release, or use runExclusive, which holds the mutex around the work; run only switches
 * threads. pauseForAppUpdate sets a flag that makes tryAcquire refuse and cooperate throw, then
 * waits for the mutex before running its block.
 */
package eu.zallerex.tvplayer

import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object EpgProcessingDispatcher {

    val dispatcher: CoroutineDispatcher
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(
            {
                // The priority is set inside the new thread itself, so it applies to the thread
                // that runs queued work.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            },
            "$THREAD_NAME-${threadNumber.getAndIncrement()}"
        ).apply {
            // A daemon thread does not keep the JVM from exiting.
            isDaemon = true
        }
    }
    private val processingMutex = Mutex()
    private val threadNumber = AtomicInteger(1)
    @Volatile
    private var lastCooperativePauseElapsedRealtime = 0L
    @Volatile
    var pausedForAppUpdate = false
        private set

    fun tryAcquire(taskName: String): Boolean {
        if (pausedForAppUpdate) {
            Log.d(LOG_TAG, "EPG-Aufgabe wegen App-Update pausiert: task=$taskName")
            return false
        }
        // Does not suspend: it returns false at once if another task holds the mutex, so a second
        // start is skipped rather than queued.
        val acquired = processingMutex.tryLock()
        if (!acquired) {
            Log.d(LOG_TAG, "EPG-Aufgabe wird nicht parallel gestartet: task=$taskName")
        }
        return acquired
    }

    /**
     * Must only follow a successful tryAcquire, because the same mutex is unlocked here.
     */
    fun release(taskName: String) {
        processingMutex.unlock()
        Log.d(LOG_TAG, "EPG-Aufgabe abgeschlossen: task=$taskName")
    }

    suspend fun <T> run(taskName: String, block: suspend () -> T): T {
        return withContext(dispatcher) {
            Log.d(
                LOG_TAG,
                "EPG-Aufgabe gestartet: task=$taskName, thread=${Thread.currentThread().name}, priority=${Process.getThreadPriority(Process.myTid())}"
            )
            block()
        }
    }

    suspend fun <T> runExclusive(taskName: String, block: suspend () -> T): T {
        processingMutex.withLock {
            return withContext(dispatcher) {
                Log.d(
                    LOG_TAG,
                    "EPG-Aufgabe gestartet: task=$taskName, thread=${Thread.currentThread().name}, priority=${Process.getThreadPriority(Process.myTid())}"
                )
                block()
            }
        }
    }

    // Blocks new tasks, waits up to timeoutMillis for a running task to finish, then runs block.
    suspend fun pauseForAppUpdate(timeoutMillis: Long, block: suspend () -> Unit) {
        pausedForAppUpdate = true
        // If the wait times out, the result is null, so lockedPreviousRun is false and the block
        // runs without owning the mutex.
        val lockedPreviousRun = withTimeoutOrNull(timeoutMillis) {
            processingMutex.lock()
            true
        } == true
        Log.w(LOG_TAG, "EPG-Verarbeitung für App-Update pausiert. Laufender Lauf beendet=$lockedPreviousRun.")
        try {
            block()
        } finally {
            // Unlock only when the lock was taken here, since Mutex.unlock throws if it is not
            // locked.
            if (lockedPreviousRun) {
                processingMutex.unlock()
            }
        }
    }

    // Yields briefly at most every MINIMUM_PAUSE_INTERVAL_MILLIS; aborts once paused for an app update.
    suspend fun cooperate() {
        if (pausedForAppUpdate) throw CancellationException("EPG-Verarbeitung wegen App-Update abgebrochen.")
        val now = SystemClock.elapsedRealtime()
        // Example: the last pause was at 1000 ms and now is 1020 ms, which gives 20 < 24, so
        // nothing happens; at 1024 ms it pauses for 2 ms.
        if (now - lastCooperativePauseElapsedRealtime < MINIMUM_PAUSE_INTERVAL_MILLIS) return
        lastCooperativePauseElapsedRealtime = now
        delay(COOPERATIVE_PAUSE_MILLIS)
    }

    private const val THREAD_NAME = "EpgProcessing"
    private const val LOG_TAG = "EpgProcessing"
    private const val COOPERATIVE_PAUSE_MILLIS = 2L
    private const val MINIMUM_PAUSE_INTERVAL_MILLIS = 24L

    init {
        // The executor is created before this block runs, so the dispatcher wraps that single
        // thread.
        dispatcher = executor.asCoroutineDispatcher()
    }
}
