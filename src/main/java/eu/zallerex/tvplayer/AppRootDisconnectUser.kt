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
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the catch below.
        throw e
    } catch (e: Exception) {
        // Ignoruj cichutko.
    }
    // The user is disconnected and the StartupCheck reset even if clearing throws.
    AppState.disconnectUser()
    AppState.resetStartupCheckResult()
}
