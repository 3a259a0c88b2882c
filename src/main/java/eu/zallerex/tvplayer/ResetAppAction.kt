/*
 * Runs the app reset passed in as onResetApp, then returns focus to the reset entry in settings.
 * Success and an ordinary failure both close the reset dialog; a failure also logs the exception
 * and sets resetAppFailed. resetAppInProgress is cleared in every case. After a short delay, the
 * focus target is recorded and focus is requested.
 */
package eu.zallerex.tvplayer

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun resetAppAction(
    onResetApp: suspend () -> Unit,
    resetAppFocusRequester: FocusRequester,
    showResetAppDialog: MutableState<Boolean>,
    resetAppFailed: MutableState<Boolean>,
    resetAppInProgress: MutableState<Boolean>,
    lastSettingsFocusTarget: MutableState<SettingsFocusTarget>
) {
    try {
        try {
            onResetApp()
            showResetAppDialog.value = false
        } catch (exception: CancellationException) {
            // A rethrown cancellation skips the delay and the focus restore below.
            throw exception
        } catch (exception: Exception) {
            Log.e("SettingsScreen", "App konnte nicht vollständig zurückgesetzt werden.", exception)
            showResetAppDialog.value = false
            resetAppFailed.value = true
        }
    } finally {
        resetAppInProgress.value = false
    }

    // Wait briefly before moving focus back to the reset entry
    delay(120)
    lastSettingsFocusTarget.value = SettingsFocusTarget.RESET_APP
    requestFocusSafely(resetAppFocusRequester)
}
