/*
 * Persists a chosen EPG update interval and updates the Compose state only once the write
 * succeeds.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveEpgInterval(
    context: Context,
    selectedIntervalDays: Int,
    epgUpdateIntervalDays: MutableIntState,
    epgIntervalSaveInProgress: MutableState<Boolean>
) {
    try {
        try {
            AppSettingsStorage.saveEpgUpdateIntervalDays(context, selectedIntervalDays)
            // This is set only after the save returns, so a failed write keeps the old value.
            epgUpdateIntervalDays.intValue = selectedIntervalDays
            Log.d("SettingsScreen", "EPG-Aktualisierungsintervall wurde dauerhaft auf $selectedIntervalDays Tage geändert.")
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (exception: Exception) {
            Log.e("SettingsScreen", "EPG-Aktualisierungsintervall konnte nicht gespeichert werden.", exception)
        }
    } finally {
        // The flag is cleared on success, failure or cancellation alike.
        epgIntervalSaveInProgress.value = false
    }
}
