package eu.zallerex.tvplayer

/** Údaje o účtu: název zařízení, číslo zákazníka a datum, do kdy je zaplaceno. */
internal data class SettingsAccountInformation(
    val deviceName: String = "",
    val customerNumber: String = "",
    val payUntil: String = ""
)
