/*
 * Identifiers a metadata provider reports through its providerId property.
 */
package eu.zallerex.tvplayer

enum class ProgrammeMetadataProviderId {
    EPG,
    TVMAZE,
    THETVDB,
    TMDB,
    TRANSLATION
}
