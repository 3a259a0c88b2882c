package eu.zallerex.tvplayer

import android.content.Context
import java.util.concurrent.CancellationException

/*
 * Clears local user and EPG data, then disconnects the user and resets the StartupCheck result.
 */
internal suspend fun disconnectUserData(context: Context) {
    try {
        AccountStorage.clearAllUserData(context)
        EpgStorage.clearAllEpgData(context, EpgStorage.FullClearReason.USER_DISCONNECT)
        // If any step throws, the later steps are skipped, including the StartupCheck reset.
        AppState.disconnectUser()
        AppState.resetStartupCheckResult()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the catch below.
        throw e
    } catch (e: Exception) {
        // Ignoruj cichutko.
    }
}
