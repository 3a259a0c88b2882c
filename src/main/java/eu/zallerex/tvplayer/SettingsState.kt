/*
 * Immutable settings login state; the defaults start at the email step, empty, idle and
 * error-free.
 */
package eu.zallerex.tvplayer

data class SettingsState(
    val step: SettingsLoginStep = SettingsLoginStep.EMAIL,
    val email: String = "",
    val inputValue: String = "",
    val isLoading: Boolean = false,
    val error: SettingsError = SettingsError.NONE,
    val errorInfo: String = ""
)
