/*
 * Holds the details of one mediathek post and turns them into display text and playable entries.
 * Whether the post is a series or a movie is decided by its player links: any season makes it a
 * series. Translation titles come from those links, and the two filter methods narrow the seasons
 * or movie sources down to one translation. The two build methods use those filters and pass each
 * chosen link, with the trimmed quality, through resolvePlaybackUrl, dropping blank results. A
 * caller therefore picks a translation from translationTitles, then a quality, then builds the
 * entries.
 */
package eu.zallerex.tvplayer

data class MediathekPostDetail(
    val id: Int,
    val section: Int,
    val altName: String,
    val title: String,
    val originalTitle: String,
    val year: Int,
    val yearEnd: Int,
    val duration: Int,
    val date: String,
    val dateAtom: String,
    val favorited: Boolean,
    val watchLater: Boolean,
    val lastEpisode: MediathekLastEpisode? = null,
    val actors: List<String> = emptyList(),
    val foundActors: List<MediathekFoundActor> = emptyList(),
    val directors: List<String> = emptyList(),
    val poster: String = "",
    val shortStory: String = "",
    val playerLinks: MediathekPlayerLinks = MediathekPlayerLinks(),
    val kpRating: Double = 0.0,
    val kpVotes: Int = 0,
    val imdbRating: Double = 0.0,
    val imdbVotes: Int = 0,
    val serialStats: MediathekSerialStats? = null,
    val rip: String = "",
    val quality: String = "",
    val categories: List<String> = emptyList(),
    val postUrl: String = "",
    val countries: List<String> = emptyList(),
    val relates: List<MediathekRelatedItem> = emptyList(),
    val rating: Int = 0,
    val rateP: Int = 0,
    val rateN: Int = 0,
    val screenshots: List<String> = emptyList()
) {
    /**
     * Any season decides the result, so a post with both seasons and movie sources counts as a
     * series.
     */
    val isSeries: Boolean
        get() = playerLinks.seasons.isNotEmpty()

    /**
     * Both flags are false when the player links hold neither seasons nor movie sources.
     */
    val isMovie: Boolean
        get() = playerLinks.movie.isNotEmpty() && playerLinks.seasons.isEmpty()

    /**
     * Year 2010 with yearEnd 2014 gives "2010 - 2014", a yearEnd of 0 or not after year gives
     * "2010", and a year of zero or below gives empty text.
     */
    val yearText: String
        get() = when {
            year <= 0 -> ""
            yearEnd > year -> "$year - $yearEnd"
            else -> year.toString()
        }

    /**
     * Duration is in minutes, so 135 gives "2 Std. 15 Min.", 120 gives "2 Std." and 45 gives "45
     * Min."; zero or negative gives empty text.
     */
    val durationText: String
        get() {
            if (duration <= 0) return ""
            val hours = duration / 60
            val minutes = duration % 60
            return if (hours > 0) {
                buildString {
                    append("$hours Std.")
                    if (minutes > 0) {
                        append(" ")
                        append("$minutes Min.")
                    }
                }
            } else {
                "$duration Min."
            }
        }

    val categoriesText: String
        get() = categories.joinToString(", ")

    val countriesText: String
        get() = countries.joinToString(", ")

    val directorsText: String
        get() = directors.joinToString(", ")

    val actorsText: String
        get() = actors.joinToString(", ")

    /**
     * Titles keep the order they first appear in, with duplicates across seasons or sources
     * removed; series read season translation titles and movies read the source translation field.
     */
    val translationTitles: List<String>
        get() = if (isSeries) {
            playerLinks.seasons
                .flatMap { season -> season.translations.map { it.title } }
                .distinct()
        } else {
            playerLinks.movie
                .map { it.translation }
                .distinct()
        }

    /**
     * Only the argument is trimmed; stored titles are compared as they are. Seasons with no
     * matching translation are dropped, and the kept ones are copies holding only the matching
     * translations, ordered by season number.
     */
    fun seasonsForTranslation(translationTitle: String): List<MediathekSeason> {
        val cleanTranslation = translationTitle.trim()
        return playerLinks.seasons.mapNotNull { season ->
            val translations = season.translations.filter { it.title == cleanTranslation }
            if (translations.isEmpty()) null else season.copy(translations = translations)
        }.sortedBy { it.number }
    }

    fun movieSourcesForTranslation(translationTitle: String): List<MediathekMovieSource> {
        val cleanTranslation = translationTitle.trim()
        return playerLinks.movie.filter { it.translation == cleanTranslation }
    }

    fun buildMoviePlaybackEntries(
        translationTitle: String,
        quality: String
    ): List<MediathekPlaybackEntry> {
        val cleanQuality = quality.trim()
        if (cleanQuality.isBlank()) return emptyList()
        // Prefer the first source that lists the quality; otherwise fall back to the translation's
        // first source, and with no source at all return nothing.
        val source = movieSourcesForTranslation(translationTitle)
            .firstOrNull { cleanQuality in it.qualities }
            ?: movieSourcesForTranslation(translationTitle).firstOrNull()
            ?: return emptyList()
        // A blank resolved URL yields an empty list rather than an entry without a stream.
        val url = resolvePlaybackUrl(source.link, cleanQuality)
        if (url.isBlank()) return emptyList()
        return listOf(
            MediathekPlaybackEntry(
                articleId = id,
                articleTitle = title,
                translation = source.translation,
                quality = cleanQuality,
                seasonNumber = null,
                episodeNumber = null,
                displayTitle = title,
                streamUrl = url
            )
        )
    }

    fun buildSeriesPlaybackEntries(
        translationTitle: String,
        quality: String
    ): List<MediathekPlaybackEntry> {
        val cleanQuality = quality.trim()
        if (cleanQuality.isBlank()) return emptyList()
        val result = mutableListOf<MediathekPlaybackEntry>()
        // Entries follow season order, then translation order, then episode number. Episodes that
        // lack the quality or resolve to a blank URL are skipped, so numbering can have gaps or
        // the list can be empty. Display titles look like "Title • S1 E3".
        seasonsForTranslation(translationTitle).forEach { season ->
            season.translations.forEach { translation ->
                translation.episodes.sortedBy { it.number }.forEach { episode ->
                    if (cleanQuality in episode.qualities) {
                        val url = resolvePlaybackUrl(episode.link, cleanQuality)
                        if (url.isNotBlank()) {
                            result += MediathekPlaybackEntry(
                                articleId = id,
                                articleTitle = title,
                                translation = translation.title,
                                quality = cleanQuality,
                                seasonNumber = season.number,
                                episodeNumber = episode.number,
                                displayTitle = "${title} • S${season.number} E${episode.number}",
                                streamUrl = url
                            )
                        }
                    }
                }
            }
        }
        return result
    }
}
