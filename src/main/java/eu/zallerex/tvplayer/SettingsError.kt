/*
 * Enumerates the settings interface's specific errors as one constant per case.
 */
package eu.zallerex.tvplayer

/** Konkrétní chyba rozhraní nastavení. */
enum class SettingsError {
    NONE,
    EMAIL_REQUIRED,
    INVALID_EMAIL,
    OTP_REQUIRED,
    USER_NOT_FOUND,
    WRONG_OTP,
    EXPIRED,
    NETWORK_ERROR,
    INVALID_RESPONSE
}
