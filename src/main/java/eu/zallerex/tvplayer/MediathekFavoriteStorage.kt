/*
 * Keeps favorite articles as one JSON array string under a single DataStore preferences key. Each
 * public call first loads the whole list through readEntries, which parses the array, drops
 * invalid or duplicate entries and sorts the newest first. The call then changes the list in
 * memory and writes the whole array back through writeEntries. parseEntry and writeEntries share
 * the same JSON field names, so any field renamed in one must be renamed in the other.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

class MediathekFavoriteStorage(context: Context) {
    /**
     * Stores the application context rather than the given one, so holding this object does not
     * keep an Activity alive.
     */
    private val applicationContext: Context = context.applicationContext

    suspend fun readEntries(): List<MediathekFavoriteEntry> {
        // first() takes one snapshot of the stored preferences; a missing key becomes an empty
        // string and ends in the blank check below.
        val rawValue = applicationContext.appDataStore.data.first()[FAVORITES_KEY].orEmpty()
        if (rawValue.isBlank()) {
            return emptyList()
        }

        // Any parse failure, such as a malformed stored string, yields an empty list instead of
        // throwing.
        return runCatching {
            val rawArray = JSONArray(rawValue)
            // distinctBy keeps the first entry in stored order for each id, before sorting.
            // sortedByDescending is stable, so entries with equal addedAt keep their stored order.
            buildList {
                for (index in 0 until rawArray.length()) {
                    val entry = parseEntry(rawArray.optJSONObject(index)) ?: continue
                    add(entry)
                }
            }.distinctBy { it.id }.sortedByDescending { it.addedAt }
        }.getOrDefault(emptyList())
    }

    suspend fun contains(articleId: Int): Boolean {
        return readEntries().any { it.id == articleId }
    }

    /**
     * Returns true when the article was added and false when it was removed; every stored entry
     * with a matching id is removed.
     */
    suspend fun toggle(article: MediathekPostDetail): Boolean {
        val currentEntries = readEntries().toMutableList()
        val wasRemoved = currentEntries.removeAll { it.id == article.id }

        if (!wasRemoved) {
            // The entry is placed at index 0, and quality joins the non-blank values. For example,
            // "HD" and "BDRip" give "HD • BDRip", while "HD" and "" give just "HD".
            currentEntries.add(
                0,
                MediathekFavoriteEntry(
                    id = article.id,
                    section = article.section,
                    altName = article.altName,
                    title = article.title,
                    originalTitle = article.originalTitle,
                    year = article.year,
                    date = article.date,
                    dateAtom = article.dateAtom,
                    poster = article.poster,
                    countries = article.countries,
                    categories = article.categories,
                    quality = listOf(article.quality, article.rip)
                        .filter { it.isNotBlank() }
                        .joinToString(" • "),
                    actors = article.actors,
                    addedAt = System.currentTimeMillis(),
                )
            )
        }

        // The whole list is written back in both cases.
        writeEntries(currentEntries)
        return !wasRemoved
    }

    /**
     * An id that is not stored still rewrites the unchanged list.
     */
    suspend fun remove(articleId: Int) {
        writeEntries(readEntries().filterNot { it.id == articleId })
    }

    /**
     * Removing the key makes the next readEntries return an empty list through the blank check.
     */
    suspend fun clearAll() {
        applicationContext.appDataStore.edit { preferences ->
            preferences.remove(FAVORITES_KEY)
        }
    }

    /**
     * The keys written here must match those read in parseEntry.
     */
    private suspend fun writeEntries(entries: List<MediathekFavoriteEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("section", entry.section)
                    .put("alt_name", entry.altName)
                    .put("title", entry.title)
                    .put("original_title", entry.originalTitle)
                    .put("year", entry.year)
                    .put("date", entry.date)
                    .put("date_atom", entry.dateAtom)
                    .put("poster", entry.poster)
                    .put("countries", JSONArray(entry.countries))
                    .put("categories", JSONArray(entry.categories))
                    .put("quality", entry.quality)
                    .put("actors", JSONArray(entry.actors))
                    .put("added_at", entry.addedAt)
            )
        }

        applicationContext.appDataStore.edit { preferences ->
            preferences[FAVORITES_KEY] = array.toString()
        }
    }

    private fun parseEntry(rawObject: JSONObject?): MediathekFavoriteEntry? {
        if (rawObject == null) {
            return null
        }

        // optInt returns 0 for a missing or non-numeric id, so the id <= 0 check rejects such
        // entries.
        val id = rawObject.optInt("id")
        val title = rawObject.optString("title").trim()
        if (id <= 0 || title.isBlank()) {
            return null
        }

        // A missing added_at becomes 0, which sorts the entry last.
        return MediathekFavoriteEntry(
            id = id,
            section = rawObject.optInt("section"),
            altName = rawObject.optString("alt_name").trim(),
            title = title,
            originalTitle = rawObject.optString("original_title").trim(),
            year = rawObject.optInt("year"),
            date = rawObject.optString("date").trim(),
            dateAtom = rawObject.optString("date_atom").trim(),
            poster = rawObject.optString("poster").trim(),
            countries = rawObject.optJSONArray("countries").toStringList(),
            categories = rawObject.optJSONArray("categories").toStringList(),
            quality = rawObject.optString("quality").trim(),
            actors = rawObject.optJSONArray("actors").toStringList(),
            addedAt = rawObject.optLong("added_at"),
        )
    }

    /**
     * Items are trimmed, and blank ones are dropped, so ["a", " ", null] yields ["a"].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until length()) {
                val value = optString(index).trim()
                if (value.isNotBlank()) {
                    add(value)
                }
            }
        }
    }

    private companion object {
        /**
         * This key name is where the favorites are persisted; changing it leaves existing
         * favorites unread.
         */
        val FAVORITES_KEY = stringPreferencesKey("mediathek_local_favorites")
    }
}
