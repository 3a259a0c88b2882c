/*
 * Holds one EPG channel's id, its display names and programme list.
 */
package eu.zallerex.tvplayer

data class EpgChannelPrograms(
    val epgChannelId: String,
    val displayNames: Set<String>,
    val programmes: List<EpgProgramme>
)
