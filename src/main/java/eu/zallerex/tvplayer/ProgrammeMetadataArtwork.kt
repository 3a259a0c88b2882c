/*
 * Immutable description of one artwork image for a programme, tagged with its kind and source
 * provider.
 */
package eu.zallerex.tvplayer

data class ProgrammeMetadataArtwork(
    val url: String,
    val type: Type,
    val language: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val provider: ProgrammeMetadataProviderId
) {
    enum class Type { EPISODE_STILL, BACKDROP, POSTER, OTHER }
}
