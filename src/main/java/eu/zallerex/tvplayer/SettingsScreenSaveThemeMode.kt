/*
 * Saves and applies a chosen app theme mode, logging but not rethrowing ordinary failures, and
 * clears the in-progress flag however the save ends.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import eu.zallerex.tvplayer.ui.theme.AppThemeMode
import java.util.concurrent.CancellationException

internal suspend fun saveThemeMode(
    context: Context,
    selectedThemeMode: AppThemeMode,
    themeSaveInProgress: MutableState<Boolean>
) {
    try {
        try {
            AppSettingsStorage.saveAndApplyThemeMode(context, selectedThemeMode)
            Log.d("SettingsScreen", "App-Stil wurde dauerhaft auf ${selectedThemeMode.name} geändert.")
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (exception: Exception) {
            Log.e("SettingsScreen", "App-Stil konnte nicht gespeichert werden.", exception)
        }
    } finally {
        themeSaveInProgress.value = false
    }
}
