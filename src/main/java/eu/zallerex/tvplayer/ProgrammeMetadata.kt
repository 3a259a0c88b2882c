package eu.zallerex.tvplayer

/**
 * Holds a programme's metadata from one provider, with texts keyed by language and a lookup that
 * falls back from a regional tag to its primary language.
 */
data class ProgrammeMetadata(
    val cacheKey: String,
    val provider: ProgrammeMetadataProviderId,
    val providerId: String,
    val localizedTexts: Map<String, ProgrammeMetadataText>,
    val artwork: List<ProgrammeMetadataArtwork>,
    val genres: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val year: Int? = null,
    val confidence: Int,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
) {
    fun textForLanguage(language: String): ProgrammeMetadataText? {
        val normalizedLanguage = normalizeMetadataLanguage(language)
        // An exact match on the normalized tag wins first.
        localizedTexts[normalizedLanguage]?.let { return it }
        val primary = normalizedLanguage.substringBefore('-')
        // For a normalized tag such as de-AT with no exact entry, the first key whose part before
        // the hyphen is de, such as de or de-DE, is returned, in map iteration order. If no key
        // matches, the result is null.
        return localizedTexts.entries.firstOrNull { (key, _) ->
            key.substringBefore('-') == primary
        }?.value
    }
}
