/*
 * Turns a JSON detail response into a MediathekPostDetail, returning null unless "state" is "ok"
 * and the "items" object has a positive id and a non-blank title. parsePostDetail is the entry
 * point and hands each nested part to a private helper. The helpers replace missing keys with
 * empty strings, zeros, empty lists or null, and skip list entries that lack their required fields
 * instead of failing the whole parse. Player links nest season, translation and episode objects
 * keyed by JSON keys, and each level is sorted after parsing so the result does not depend on key
 * iteration order. The object keeps no state, so calls are independent of each other.
 */
package eu.zallerex.tvplayer

import org.json.JSONArray
import org.json.JSONObject

object MediathekPostParser {
    fun parsePostDetail(response: JSONObject): MediathekPostDetail? {
        val state = response.optString("state", "")
        // The state is trimmed and compared without regard to case, so " OK " is accepted; a
        // missing state becomes "" and is rejected.
        if (!state.trim().equals("ok", ignoreCase = true)) return null
        val item = response.optJSONObject("items") ?: return null

        // optInt gives 0 when "id" is missing or not numeric, so the id <= 0 check below also
        // rejects those responses.
        val id = item.optInt("id", 0)
        val title = item.optString("title", "").trim()
        if (id <= 0 || title.isBlank()) return null

        return MediathekPostDetail(
            id = id,
            section = item.optInt("section", 0),
            altName = item.optString("alt_name", "").trim(),
            title = title,
            originalTitle = item.optString("original_title", "").trim(),
            year = item.optInt("year", 0),
            yearEnd = item.optInt("year_end", 0),
            duration = item.optInt("duration", 0),
            date = item.optString("date", "").trim(),
            dateAtom = item.optString("date_atom", "").trim(),
            favorited = item.optBoolean("favorited", false),
            watchLater = item.optBoolean("watch_later", false),
            lastEpisode = parseLastEpisodeFromAny(item.opt("last_episode")),
            actors = parseStringArray(item.optJSONArray("actors")),
            foundActors = parseFoundActors(item.optJSONArray("found_actors")),
            directors = parseStringArray(item.optJSONArray("directors")),
            poster = item.optString("poster", "").trim(),
            shortStory = item.optString("short_story", "").trim(),
            playerLinks = parsePlayerLinks(item.optJSONObject("player_links")),
            kpRating = item.optDouble("kp_rating", 0.0),
            kpVotes = item.optInt("kp_votes", 0),
            imdbRating = item.optDouble("imdb_rating", 0.0),
            imdbVotes = item.optInt("imdb_votes", 0),
            serialStats = parseSerialStats(item.optJSONObject("serial_stats")),
            rip = item.optString("rip", "").trim(),
            quality = item.optString("quality", "").trim(),
            categories = parseStringArray(item.optJSONArray("categories")),
            postUrl = item.optString("post_url", "").trim(),
            countries = parseStringArray(item.optJSONArray("countries")),
            relates = parseRelatedItems(item.optJSONArray("relates")),
            rating = item.optInt("rating", 0),
            rateP = item.optInt("rate_p", 0),
            rateN = item.optInt("rate_n", 0),
            screenshots = parseScreenshotUrls(item),
        )
    }

    /**
     * Each element is read with optString, so a number such as 5 becomes "5"; elements are trimmed
     * and blanks dropped. For example [" a ", "", 5] gives ["a", "5"], and a missing array gives
     * an empty list.
     */
    private fun parseStringArray(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val out = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val value = array.optString(index, "").trim()
            if (value.isNotBlank()) out += value
        }
        return out
    }

    /**
     * Entries that are not objects or have a blank name are skipped; the actor id defaults to 0
     * and is not checked.
     */
    private fun parseFoundActors(array: JSONArray?): List<MediathekFoundActor> {
        if (array == null) return emptyList()
        val out = mutableListOf<MediathekFoundActor>()
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            val name = obj.optString("name", "").trim()
            if (name.isBlank()) continue
            out += MediathekFoundActor(
                id = obj.optInt("id", 0),
                name = name,
                originalName = obj.optString("original_name", "").trim(),
            )
        }
        return out
    }

    private fun parseSerialStats(item: JSONObject?): MediathekSerialStats? {
        if (item == null) return null
        val comment = item.optString("comment", "").trim()
        val statusText = item.optString("status_text", "").trim()
        // The stats are kept only when comment or status_text has text; post_id and status alone
        // are not enough to produce a result.
        if (comment.isBlank() && statusText.isBlank()) return null

        return MediathekSerialStats(
            postId = item.optString("post_id", "").trim(),
            status = item.optString("status", "").trim(),
            comment = comment,
            statusText = statusText,
        )
    }

    /**
     * The raw value is taken with opt because last_episode may hold something other than an
     * object; any non-object yields null.
     */
    private fun parseLastEpisodeFromAny(value: Any?): MediathekLastEpisode? {
        val item = value as? JSONObject ?: return null
        return parseLastEpisode(item)
    }

    private fun parseLastEpisode(item: JSONObject?): MediathekLastEpisode? {
        if (item == null) return null

        val season = item.optString("season", "").trim()
        val episode = item.optString("episode", "").trim()
        // Season and episode must both be present and are kept as strings, not parsed as numbers.
        if (season.isBlank() || episode.isBlank()) return null

        return MediathekLastEpisode(
            postId = item.optString("post_id", "").trim(),
            season = season,
            episode = episode,
            translation = item.optString("translation", "").trim(),
            date = item.optString("date", "").trim(),
        )
    }

    private fun parsePlayerLinks(item: JSONObject?): MediathekPlayerLinks {
        // A missing player_links object gives default-constructed links rather than null, so the
        // detail always carries a links value.
        if (item == null) return MediathekPlayerLinks()

        return MediathekPlayerLinks(
            movie = parseMovieSources(item.optJSONArray("movie")),
            seasons = parsePlaylistSeasons(item.optJSONObject("playlist")),
            trailer = parseTrailerSources(item.optJSONArray("trailer")),
        )
    }

    private fun parseMovieSources(array: JSONArray?): List<MediathekMovieSource> {
        if (array == null) return emptyList()
        val out = mutableListOf<MediathekMovieSource>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val link = item.optString("link", "").trim()
            val translation = item.optString("translation", "").trim()
            // A movie source needs both a link and a translation; the qualities come from the
            // bracketed list inside the link itself.
            if (link.isBlank() || translation.isBlank()) continue
            out += MediathekMovieSource(
                link = link,
                translation = translation,
                qualities = parseQualitiesFromMovieUrl(link),
                wd = optStringValue(item, "wd"),
            )
        }
        return out
    }

    private fun parseTrailerSources(array: JSONArray?): List<MediathekTrailerSource> {
        if (array == null) return emptyList()
        val out = mutableListOf<MediathekTrailerSource>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val link = item.optString("link", "").trim()
            // Unlike movie sources, a trailer only needs a link, and its translation may be blank.
            if (link.isBlank()) continue
            out += MediathekTrailerSource(
                link = link,
                translation = item.optString("translation", "").trim(),
                qualities = parseQualitiesFromMovieUrl(link),
            )
        }
        return out
    }

    private fun parsePlaylistSeasons(item: JSONObject?): List<MediathekSeason> {
        if (item == null) return emptyList()
        val seasons = mutableListOf<MediathekSeason>()
        val keys = item.keys()
        while (keys.hasNext()) {
            val rawKey = keys.next()
            // The trimmed key is used for the season number, but the lookup uses rawKey because
            // the object is indexed by the exact original key. For example, key " 2" gives number
            // 2 and title "S2", and non-numeric keys are skipped.
            val key = rawKey.trim()
            val seasonNumber = key.toIntOrNull() ?: continue
            val seasonObject = item.optJSONObject(rawKey) ?: continue
            val translations = parseSeasonTranslations(seasonObject)
            // Seasons without any usable translation are dropped, so an empty season never appears
            // in the list.
            if (translations.isEmpty()) continue
            seasons += MediathekSeason(
                number = seasonNumber,
                title = "S$seasonNumber",
                translations = translations,
            )
        }
        // Sorting by the integer puts season 10 after season 9, where sorting the key strings
        // would not.
        return seasons.sortedBy { it.number }
    }

    private fun parseSeasonTranslations(seasonObject: JSONObject): List<MediathekSeasonTranslation> {
        val translations = mutableListOf<MediathekSeasonTranslation>()
        val keys = seasonObject.keys()
        while (keys.hasNext()) {
            val rawTranslationTitle = keys.next()
            val translationTitle = rawTranslationTitle.trim()
            // Translation titles come from the keys; blank keys and translations without episodes
            // are dropped.
            if (translationTitle.isBlank()) continue
            val translationObject = seasonObject.optJSONObject(rawTranslationTitle) ?: continue
            val episodes = parseEpisodes(translationObject)
            if (episodes.isEmpty()) continue
            translations += MediathekSeasonTranslation(
                title = translationTitle,
                episodes = episodes,
            )
        }
        // Titles are compared in lowercase, so the ordering ignores case.
        return translations.sortedBy { it.title.lowercase() }
    }

    private fun parseEpisodes(translationObject: JSONObject): List<MediathekEpisodeSource> {
        val episodes = mutableListOf<MediathekEpisodeSource>()
        val keys = translationObject.keys()
        while (keys.hasNext()) {
            val rawEpisodeNumber = keys.next()
            // Episode keys must parse as integers after trimming, and the resulting list is sorted
            // numerically; each kept episode needs a non-blank link.
            val episodeNumber = rawEpisodeNumber.trim().toIntOrNull() ?: continue
            val episodeObject = translationObject.optJSONObject(rawEpisodeNumber) ?: continue
            val link = episodeObject.optString("link", "").trim()
            if (link.isBlank()) continue
            episodes += MediathekEpisodeSource(
                number = episodeNumber,
                title = "E$episodeNumber",
                link = link,
                qualities = parseIntArrayAsSortedStrings(episodeObject.optJSONArray("qualities")),
                wd = optStringValue(episodeObject, "wd"),
            )
        }
        return episodes.sortedBy { it.number }
    }

    private fun parseRelatedItems(array: JSONArray?): List<MediathekRelatedItem> {
        if (array == null) return emptyList()
        val out = mutableListOf<MediathekRelatedItem>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optInt("id", 0)
            val title = item.optString("title", "").trim()
            // Related items follow the same rule as the post itself: a positive id and a non-blank
            // title are required.
            if (id <= 0 || title.isBlank()) continue
            out += MediathekRelatedItem(
                id = id,
                title = title,
                poster = item.optString("poster", "").trim(),
                category = item.optString("category", "").trim(),
                year = item.optInt("year", 0),
                altName = item.optString("alt_name", "").trim(),
            )
        }
        return out
    }

    private fun parseScreenshotUrls(item: JSONObject): List<String> {
        // The keys are tried in this order, and the first key that yields at least one URL wins;
        // later keys are ignored even if they also hold data.
        val keys = listOf("screenshots", "screens", "frames", "screen_list")
        for (key in keys) {
            val array = item.optJSONArray(key) ?: continue
            val out = mutableListOf<String>()
            for (index in 0 until array.length()) {
                // Object elements are kept out of the plain-string path so their JSON text is
                // never taken as a URL; they are handled below.
                val direct = if (array.opt(index) is JSONObject) "" else array.optString(index, "").trim()
                if (direct.isNotBlank()) {
                    out += direct
                    continue
                }
                val obj = array.optJSONObject(index) ?: continue
                // Within an object, "url" is preferred, then "image", then "src", and the first
                // non-blank value is used.
                val url = obj.optString("url", "")
                    .ifBlank { obj.optString("image", "") }
                    .ifBlank { obj.optString("src", "") }
                    .trim()
                if (url.isNotBlank()) out += url
            }
            if (out.isNotEmpty()) return out
        }
        return emptyList()
    }

    // Qualities are encoded in the link as a bracketed list such as "[360,720,1080]".
    private fun parseQualitiesFromMovieUrl(link: String): List<String> {
        // The regex takes the first bracketed run made only of digits and commas, so a bracket
        // holding other characters does not match. For example, "[360,720,1080]" gives ["1080",
        // "720", "360"].
        val bracket = Regex("\\[(?:,|\\d)+]").find(link)?.value.orEmpty()
        if (bracket.isBlank()) return emptyList()
        val values = bracket
            .removePrefix("[")
            .removeSuffix("]")
            .split(',')
            .mapNotNull { part -> part.trim().takeIf { it.isNotBlank() }?.toIntOrNull() }
            .distinct()
            .sortedDescending()
        return values.map { it.toString() }
    }

    /**
     * Numeric elements are truncated with toInt, string elements are parsed, and zero, negative
     * and unparseable values are skipped. For example, [720, "1080", 720, 0] gives ["1080",
     * "720"].
     */
    private fun parseIntArrayAsSortedStrings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val values = mutableListOf<Int>()
        for (index in 0 until array.length()) {
            val value = when (val raw = array.opt(index)) {
                is Number -> raw.toInt()
                else -> raw?.toString()?.trim()?.toIntOrNull()
            } ?: continue
            if (value > 0) values += value
        }
        return values
            .distinct()
            .sortedDescending()
            .map { it.toString() }
    }

    private fun optStringValue(item: JSONObject, key: String): String {
        val value = item.opt(key)
        // A JSON null is checked separately so it becomes "" rather than the text "null"; other
        // values such as numbers are turned into their string form.
        if (value == null || value == JSONObject.NULL) return ""
        return value.toString().trim()
    }
}
