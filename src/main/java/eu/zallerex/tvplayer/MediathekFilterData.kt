/*
 * Holds the five filter option lists a Mediathek screen can offer, each defaulting to empty so
 * absent groups need no null checks.
 */
package eu.zallerex.tvplayer

data class MediathekFilterData(
    val sections: List<MediathekFilterOption> = emptyList(),
    val countries: List<MediathekFilterOption> = emptyList(),
    val categories: List<MediathekFilterOption> = emptyList(),
    val years: List<MediathekFilterOption> = emptyList(),
    val vo: List<MediathekFilterOption> = emptyList()
) {
    /**
     * True when at least one of the five lists has an entry, false when all are empty.
     */
    val hasAnyOptions: Boolean
        get() = sections.isNotEmpty() ||
            countries.isNotEmpty() ||
            categories.isNotEmpty() ||
            years.isNotEmpty() ||
            vo.isNotEmpty()
}
