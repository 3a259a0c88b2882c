/*
 * Holds one programme's listing text, text languages, start and stop times and the wanted target
 * language, as passed to a metadata lookup.
 */
package eu.zallerex.tvplayer

data class ProgrammeMetadataLookupRequest(
    val cacheKey: String,
    val channelId: String,
    val title: String,
    val description: String,
    val titleLanguage: String,
    val descriptionLanguage: String,
    val startEpochMillis: Long,
    val stopEpochMillis: Long,
    val targetLanguage: String
)
