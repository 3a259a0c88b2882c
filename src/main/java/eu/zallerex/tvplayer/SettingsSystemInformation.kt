package eu.zallerex.tvplayer

/**
 * All four fields default to the same placeholder text.
 */
private data class SettingsSystemInformation(
    val version: String = "Wird ermittelt …",
    val processor: String = "Wird ermittelt …",
    val memory: String = "Wird ermittelt …",
    val storage: String = "Wird ermittelt …"
)
