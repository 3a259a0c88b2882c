/*
 * A value type for one EPG programme, with start and stop in epoch milliseconds, a title, a
 * description and their languages.
 */
package eu.zallerex.tvplayer

data class EpgProgramme(
    val epgChannelId: String,
    val startEpochMillis: Long,
    val stopEpochMillis: Long,
    val title: String,
    val description: String,
    val titleLanguage: String,
    val descriptionLanguage: String,
)
