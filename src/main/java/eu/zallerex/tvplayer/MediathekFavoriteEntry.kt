package eu.zallerex.tvplayer

/**
 * Zapisany wpis ulubionego filmu mediateki.
 */
data class MediathekFavoriteEntry(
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
    val actors: List<String>,
    val addedAt: Long
) {
    /**
     * Tworzy MediathekItem z zapisanych pól; pozostałe pola dostają
     * stałe wartości (0, true, false, null, null).
     */
    fun toMediathekItem(): MediathekItem = MediathekItem(
        id,
        section,
        altName,
        title,
        originalTitle,
        year,
        date,
        dateAtom,
        poster,
        countries,
        categories,
        quality,
        0,
        actors,
        true,
        false,
        null,
        null
    )
}
