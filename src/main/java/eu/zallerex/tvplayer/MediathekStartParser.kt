/*
 * Turns a start-page JSON response into MediathekItem records, dropping malformed parts instead of
 * failing. parseStartItems checks the state flag and hands the items array to parseItemsArray,
 * which calls parseItem for each entry. parseItem fills scalar fields with trimmed defaults and
 * passes lists and nested objects to parseStringArray, parseSerialStats and parseLastEpisode. On
 * missing or unusable input these helpers return null or an empty list, so callers only get items
 * with a positive id and a non-blank title.
 */
package eu.zallerex.tvplayer

import org.json.JSONArray
import org.json.JSONObject

internal object MediathekStartParser {
    fun parseStartItems(response: JSONObject): List<MediathekItem> {
        // The state is trimmed and compared without case, so " OK " passes. Any other state, or no
        // state, gives the same empty list as a response with no items.
        if (!response.optString("state", "").trim().equals("ok", ignoreCase = true)) {
            return emptyList()
        }
        val itemsArray = response.optJSONArray("items") ?: return emptyList()
        return parseItemsArray(itemsArray)
    }

    private fun parseItemsArray(itemsArray: JSONArray): List<MediathekItem> {
        val result = mutableListOf<MediathekItem>()
        for (index in 0 until itemsArray.length()) {
            // Entries that are not objects are skipped, and parseItem may reject an object, so the
            // result can be shorter than the array; source order is kept.
            val itemObject = itemsArray.optJSONObject(index) ?: continue
            parseItem(itemObject)?.let(result::add)
        }
        return result
    }

    private fun parseItem(itemObject: JSONObject): MediathekItem? {
        // A missing, non-numeric or non-positive id rejects the whole item, because 0 also marks a
        // missing id.
        val id = itemObject.optInt("id", 0)
        if (id <= 0) {
            return null
        }
        val title = itemObject.optString("title", "").trim()
        if (title.isBlank()) {
            return null
        }
        // Optional fields fall back to empty strings, zero or false instead of rejecting the item.
        return MediathekItem(
            id = id,
            section = itemObject.optInt("section", 0),
            altName = itemObject.optString("alt_name", "").trim(),
            title = title,
            originalTitle = itemObject.optString("original_title", "").trim(),
            year = itemObject.optInt("year", 0),
            date = itemObject.optString("date", "").trim(),
            dateAtom = itemObject.optString("date_atom", "").trim(),
            poster = itemObject.optString("poster", "").trim(),
            countries = parseStringArray(itemObject.optJSONArray("countries")),
            categories = parseStringArray(itemObject.optJSONArray("categories")),
            quality = itemObject.optString("quality", "").trim(),
            rating = itemObject.optInt("rating", 0),
            actors = parseStringArray(itemObject.optJSONArray("actors")),
            favorited = itemObject.optBoolean("favorited", false),
            watchLater = itemObject.optBoolean("watch_later", false),
            serialStats = parseSerialStats(itemObject.optJSONObject("serial_stats")),
            lastEpisode = parseLastEpisode(itemObject.optJSONObject("last_episode")),
        )
    }

    private fun parseSerialStats(source: JSONObject?): MediathekSerialStats? {
        if (source == null) {
            return null
        }
        val comment = source.optString("comment", "").trim()
        val statusText = source.optString("status_text", "").trim()
        // Stats with neither a comment nor a status text count as absent, even when post_id or
        // status is set.
        if (comment.isBlank() && statusText.isBlank()) {
            return null
        }
        return MediathekSerialStats(
            postId = source.optString("post_id", "").trim(),
            status = source.optString("status", "").trim(),
            comment = comment,
            statusText = statusText,
        )
    }

    private fun parseLastEpisode(source: JSONObject?): MediathekLastEpisode? {
        if (source == null) {
            return null
        }
        val season = source.optString("season", "").trim()
        val episode = source.optString("episode", "").trim()
        // Season and episode must both be non-blank, or the whole last episode is dropped.
        if (season.isBlank() || episode.isBlank()) {
            return null
        }
        return MediathekLastEpisode(
            postId = source.optString("post_id", "").trim(),
            season = season,
            episode = episode,
            translation = source.optString("translation", "").trim(),
            date = source.optString("date", "").trim(),
        )
    }

    private fun parseStringArray(array: JSONArray?): List<String> {
        if (array == null) {
            return emptyList()
        }
        return buildList {
            for (index in 0 until array.length()) {
                // Each entry is trimmed and blank entries are left out, so [" x ", ""] gives
                // ["x"].
                val value = array.optString(index, "").trim()
                if (value.isNotBlank()) {
                    add(value)
                }
            }
        }
    }
}
