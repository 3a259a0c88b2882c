package eu.zallerex.tvplayer

import android.content.Context
import android.util.Patterns
import java.util.concurrent.CancellationException

internal suspend fun submitSettingsConnectForm(
    isEmailStep: Boolean,
    state: SettingsState,
    onStateChange: (SettingsState) -> Unit,
    onBeforeLoginConnection: suspend () -> Unit,
    context: Context,
    onLoginSuccess: (String, String) -> Unit,
) {
    // The email step requests a one-time code. Any other step verifies the entered code.
    if (isEmailStep) {
        requestOtp(state, onStateChange, onBeforeLoginConnection)
    } else {
        verifyOtp(context, state, onStateChange, onLoginSuccess)
    }
}

/**
 * Step EMAIL: checks the address and asks the server to mail a one-time code. On "ok" the form
 * moves to step OTP with an empty input.
 */
internal suspend fun requestOtp(
    state: SettingsState,
    onStateChange: (SettingsState) -> Unit,
    onBeforeLoginConnection: suspend () -> Unit,
) {
    val email = state.inputValue.trim()
    if (email.isBlank()) return onStateChange(state.copy(error = SettingsError.EMAIL_REQUIRED))
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        return onStateChange(state.copy(error = SettingsError.INVALID_EMAIL))
    }
    onStateChange(state.copy(isLoading = true, error = SettingsError.NONE, errorInfo = ""))
    val result = accountRequest(state) {
        onBeforeLoginConnection()
        val json = AccountApi.requestOtp(email)
        val response = AccountApiResponse.fromJson(json)
        if (response.state.equals("ok", ignoreCase = true)) {
            state.copy(step = SettingsLoginStep.OTP, email = email, inputValue = "")
        } else {
            state.copy(error = settingsErrorOf(response.otp), errorInfo = responseErrorInformation(json))
        }
    }
    onStateChange(result)
}

/**
 * Step OTP: sends the code. A token in an "ok" answer is stored as the login, then
 * onLoginSuccess(email, token) runs. An expired code or an unknown user goes back to step EMAIL.
 */
internal suspend fun verifyOtp(
    context: Context,
    state: SettingsState,
    onStateChange: (SettingsState) -> Unit,
    onLoginSuccess: (String, String) -> Unit,
) {
    val otp = state.inputValue.trim()
    if (otp.isBlank()) return onStateChange(state.copy(error = SettingsError.OTP_REQUIRED))
    onStateChange(state.copy(isLoading = true, error = SettingsError.NONE, errorInfo = ""))
    var token: String? = null
    val result = accountRequest(state) {
        val json = AccountApi.verifyOtp(state.email, otp)
        val response = AccountApiResponse.fromJson(json)
        if (response.state.equals("ok", ignoreCase = true) && response.token != null) {
            AccountStorage.saveLogin(
                context = context,
                devMail = state.email,
                devName = "",
                devKdnr = "",
                devState = "",
                devU18 = "",
                payUntil = "",
                iptvKey = "",
                token = response.token,
            )
            token = response.token
            SettingsState()
        } else {
            val error = settingsErrorOf(response.otp)
            val restart = error == SettingsError.EXPIRED || error == SettingsError.USER_NOT_FOUND
            state.copy(
                step = if (restart) SettingsLoginStep.EMAIL else SettingsLoginStep.OTP,
                inputValue = if (restart) state.email else "",
                error = error,
                errorInfo = responseErrorInformation(json)
            )
        }
    }
    onStateChange(result)
    token?.let { onLoginSuccess(state.email, it) }
}

/**
 * Runs one server call of the login form; failures become NETWORK_ERROR or INVALID_RESPONSE.
 */
private suspend fun accountRequest(state: SettingsState, call: suspend () -> SettingsState): SettingsState =
    try {
        call().copy(isLoading = false)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: InvalidServerResponseException) {
        state.copy(isLoading = false, error = SettingsError.INVALID_RESPONSE, errorInfo = exception.message.orEmpty())
    } catch (exception: Exception) {
        state.copy(isLoading = false, error = SettingsError.NETWORK_ERROR)
    }

/** The server names its login errors after SettingsError; any other code is an invalid response. */
private fun settingsErrorOf(code: String?): SettingsError =
    SettingsError.entries.firstOrNull { it != SettingsError.NONE && it.name.equals(code, ignoreCase = true) }
        ?: SettingsError.INVALID_RESPONSE
