package eu.zallerex.tvplayer

import android.content.Context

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
