/*
 * Unlinks this device from the account on the server and reports the outcome through Compose
 * state. disconnectAction reads the stored mail and API token from the app DataStore, sends them
 * to AccountApi.deleteUserDevice and checks the JSON answer's state and otp fields. A confirmed
 * deletion closes the dialog and calls onDisconnect. Every other outcome, including missing
 * credentials and thrown exceptions, writes a German message into disconnectErrorMessage and
 * leaves the dialog open. responseErrorInformation turns a refusing answer's otp code into that
 * message.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import org.json.JSONObject

internal suspend fun disconnectAction(
    context: Context,
    onDisconnect: () -> Unit,
    disconnectErrorMessage: MutableState<String>,
    showDisconnectDialog: MutableState<Boolean>,
    disconnectInProgress: MutableState<Boolean>
) {
    try {
        val preferences = context.applicationContext.appDataStore.data.first()
        val mail = preferences[AppPreferenceKeys.MAIL].orEmpty().trim()
        val apiToken = preferences[AppPreferenceKeys.API_TOKEN].orEmpty().trim()

        // Blank credentials stop before any request is sent; the finally block still clears
        // disconnectInProgress on this early return.
        if (mail.isBlank() || apiToken.isBlank()) {
            disconnectErrorMessage.value = "Die gespeicherten Zugangsdaten fehlen. Die Verbindung wurde nicht aufgehoben."
            return
        }

        val response = AccountApi.deleteUserDevice(mail, apiToken)
        val state = response.optString("state", "").trim()
        val otp = response.optString("otp", "").trim()

        // The server confirms the deletion with state "ok" and this otp code
        if (state.equals("ok", ignoreCase = true) && otp.equals("USER_DELET_OK", ignoreCase = true)) {
            showDisconnectDialog.value = false
            onDisconnect()
        } else {
            // For example, {"state":"error","otp":"not_exist"} yields "Der Server meldet:
            // not_exist", while an answer without an otp falls back to the fixed text below.
            val error = responseErrorInformation(response)
            val message = if (error.isNotBlank()) {
                error
            } else {
                "Das Gerät konnte auf dem Server nicht gelöscht werden. Die Verbindung bleibt bestehen."
            }

            disconnectErrorMessage.value = message
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        val detail = exception.message.orEmpty().trim()
        val message = if (detail.isNotBlank()) {
            detail
        } else {
            "Die Serveranfrage ist fehlgeschlagen. Die Verbindung bleibt bestehen."
        }

        disconnectErrorMessage.value = message
    } finally {
        disconnectInProgress.value = false
    }
}

/**
 * The error code a refusing answer carries in `otp` (e.g. "not_exist"), worded for the dialog;
 * blank when the answer names none.
 */
internal fun responseErrorInformation(response: JSONObject): String {
    val code = response.optString("otp", "").trim()
    return if (code.isBlank()) "" else "Der Server meldet: $code"
}
