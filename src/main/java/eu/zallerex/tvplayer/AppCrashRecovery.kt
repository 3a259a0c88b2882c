/*
 * Records an uncaught crash in private shared preferences, may schedule a relaunch of
 * MainActivity, and hands a one-shot report to the next start. install wraps the default
 * uncaught-exception handler once. That handler calls persistCrash, then scheduleHomeRestart if
 * allowed, then the previous handler or a process kill. consumePendingCrash reads and clears the
 * stored report and cancels any relaunch alarm still waiting.
 */
package eu.zallerex.tvplayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Process
import android.os.SystemClock
import kotlin.system.exitProcess

internal object AppCrashRecovery {
    private const val PREFERENCES_NAME = "app_crash_recovery"
    private const val KEY_PENDING = "pending"
    private const val KEY_ERROR_TYPE = "error_type"
    private const val KEY_MESSAGE = "message"
    private const val KEY_THREAD_NAME = "thread_name"
    private const val KEY_OCCURRED_AT = "occurred_at"
    private const val KEY_RESTART_COUNT = "restart_count"
    /**
     * The window and limit work together: a third crash within 30 000 ms of the one before it
     * still stores a report but schedules no restart. The window is measured from the previous
     * crash, not from the first.
     */
    private const val RESTART_DELAY_MILLIS = 650L
    private const val RESTART_LOOP_WINDOW_MILLIS = 30_000L
    private const val MAX_AUTOMATIC_RESTARTS_PER_WINDOW = 2
    private const val RESTART_REQUEST_CODE = 46_021
    private const val EXTRA_CRASH_RECOVERY_START = "app_crash_recovery_start"
    private const val DEFAULT_ERROR_TYPE = "Exception"
    private const val MAX_DIAGNOSTIC_LENGTH = 600
    private const val REDACTED_VALUE = "[REDACTED]"
    private const val REDACTED_URL = "[URL]"

    private val HTTP_URL_PATTERN = Regex("https?://\\S+", RegexOption.IGNORE_CASE)
    private val TOKEN_PATTERN = Regex("(?i)(token|authorization|apikey|api_key|password|otp)\\s*[:=]\\s*[^,;\\s]+")

    /**
     * Volatile so that the check outside the lock sees a write made inside it.
     */
    @Volatile
    private var installed = false

    data class CrashReport(
        val errorType: String,
        val message: String,
        val threadName: String,
        val occurredAtEpochMillis: Long
    )

    fun install(context: Context) {
        if (installed) return
        synchronized(this) {
            // The second check inside the lock stops two racing callers from chaining the handler
            // onto itself.
            if (installed) return
            val appContext = context.applicationContext
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            // Both steps run in runCatching, so a failure while recording or scheduling cannot
            // keep the crash from reaching the previous handler or the process kill.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                val shouldRestart = runCatching { persistCrash(appContext, thread, throwable) }
                    .getOrDefault(false)
                if (shouldRestart) {
                    runCatching { scheduleHomeRestart(appContext) }
                }
                // Delegating keeps the earlier crash handling; with no earlier handler, the
                // process is ended directly.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable)
                } else {
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
            installed = true
        }
    }

    fun consumePendingCrash(context: Context): CrashReport? {
        val preferences = preferences(context)
        // Returns null unless a crash was stored and not yet consumed.
        if (!preferences.getBoolean(KEY_PENDING, false)) return null
        val report = CrashReport(
            errorType = preferences.getString(KEY_ERROR_TYPE, null).orEmpty().ifBlank { DEFAULT_ERROR_TYPE },
            message = preferences.getString(KEY_MESSAGE, null).orEmpty(),
            threadName = preferences.getString(KEY_THREAD_NAME, null).orEmpty(),
            occurredAtEpochMillis = preferences.getLong(KEY_OCCURRED_AT, 0L)
        )
        // Removing these fields makes the report one-shot. occurred_at and restart_count are kept,
        // so a crash soon after the next start still counts toward the loop limit.
        preferences.edit()
            .remove(KEY_PENDING)
            .remove(KEY_ERROR_TYPE)
            .remove(KEY_MESSAGE)
            .remove(KEY_THREAD_NAME)
            .apply()
        // Drops a relaunch alarm that has not fired yet, so a start that already reads the report
        // does not get a second launch.
        cancelScheduledRestart(context.applicationContext)
        return report
    }

    // Stores the crash and reports whether an automatic restart is still allowed in the current loop window.
    private fun persistCrash(context: Context, thread: Thread, throwable: Throwable): Boolean {
        val now = System.currentTimeMillis()
        val preferences = preferences(context)
        val previousOccurredAt = preferences.getLong(KEY_OCCURRED_AT, 0L)
        val previousRestartCount = preferences.getInt(KEY_RESTART_COUNT, 0)
        // A crash at most 30 000 ms after the previous one extends the run. A first crash (stored
        // time 0) or a negative gap from a clock change resets the count to 1. Example: a stored
        // count of 2 and a crash 10 000 ms later give 3.
        val elapsedSinceLastCrash = now - previousOccurredAt
        val restartCount =
            if (previousOccurredAt > 0L && elapsedSinceLastCrash in 0..RESTART_LOOP_WINDOW_MILLIS) {
                previousRestartCount + 1
            } else {
                1
            }
        val cause = rootCause(throwable)
        // commit writes synchronously, so the data is stored before the process dies. A failed
        // write returns false and suppresses the restart.
        val committed = preferences.edit()
            .putBoolean(KEY_PENDING, true)
            .putString(KEY_ERROR_TYPE, cause.javaClass.simpleName.trim().ifBlank { DEFAULT_ERROR_TYPE })
            .putString(KEY_MESSAGE, sanitizeDiagnosticText(cause.message.orEmpty()))
            .putString(KEY_THREAD_NAME, sanitizeDiagnosticText(thread.name))
            .putLong(KEY_OCCURRED_AT, now)
            .putInt(KEY_RESTART_COUNT, restartCount)
            .commit()
        return committed && restartCount <= MAX_AUTOMATIC_RESTARTS_PER_WINDOW
    }

    private fun cancelScheduledRestart(context: Context) {
        // FLAG_NO_CREATE yields null when nothing is scheduled. Matching uses the request code and
        // component and ignores the extras and flags set when scheduling.
        val pendingIntent = PendingIntent.getActivity(
            context,
            RESTART_REQUEST_CODE,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    private fun scheduleHomeRestart(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            .putExtra(EXTRA_CRASH_RECOVERY_START, true)
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            RESTART_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // The alarm fires 650 ms later on the elapsed-realtime clock and wakes the device if
        // needed.
        alarmManager?.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + RESTART_DELAY_MILLIS,
            pendingIntent
        )
        // A launch is also attempted at once. Its failure is ignored, and the alarm stays in
        // place.
        runCatching { context.startActivity(intent) }
    }

    // Follows the cause chain, stopping on cycles.
    private fun rootCause(throwable: Throwable): Throwable {
        val visited = HashSet<Throwable>()
        var current = throwable
        // visited.add returns false for a throwable already seen, which ends the walk on a cyclic
        // chain; the last throwable reached is returned.
        while (current.cause != null && visited.add(current)) {
            current = current.cause ?: break
        }
        return current
    }

    // Masks URLs and credential-like values, collapses whitespace and limits the length.
    private fun sanitizeDiagnosticText(value: String): String {
        if (value.isBlank()) return ""
        // URLs are masked before tokens, so a credential inside a URL is covered by the single URL
        // marker. The length cut comes after trimming.
        return value
            .replace(HTTP_URL_PATTERN, REDACTED_URL)
            .replace(TOKEN_PATTERN, REDACTED_VALUE)
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(MAX_DIAGNOSTIC_LENGTH)
    }

    /**
     * Always resolves through the application context, so every caller reads the same private
     * file.
     */
    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}
