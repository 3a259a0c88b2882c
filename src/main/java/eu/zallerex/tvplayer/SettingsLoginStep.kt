package eu.zallerex.tvplayer

/** Kroky přihlášení v nastavení: zadání e-mailu a následný kód OTP. */
enum class SettingsLoginStep {
    /**
     * Declaration order follows the login flow: email first, then OTP.
     */
    EMAIL,
    OTP
}
