/*
 * Immutable record of one media entry that keeps raw year and list fields and derives display
 * strings from them on every access, so the derived text always follows the current field values.
 */
package eu.zallerex.tvplayer

data class MediathekItem(
    val id: Int,
    val section: Int,
    val altName: String,
    val title: String,
    val originalTitle: String,
    val year: Int,
    val date: String,
    val dateAtom: String,
    val poster: String,
    val countries: List<String>,
    val categories: List<String>,
    val quality: String,
    val rating: Int,
    val actors: List<String>,
    val favorited: Boolean,
    val watchLater: Boolean,
    val serialStats: MediathekSerialStats? = null,
    val lastEpisode: MediathekLastEpisode? = null
) {
    /**
     * Zero or a negative year gives an empty string, so 0 shows nothing while 2019 shows "2019".
     */
    val yearText: String get() = if (year > 0) year.toString() else ""
    val countriesText: String get() = countries.joinToString(", ")
    val categoriesText: String get() = categories.joinToString(", ")
}
