/*
 * Keeps a most-recent-first history of opened mediathek articles and their playback position,
 * stored as one JSON array string under a single DataStore preference. Reading parses that string
 * off the main thread, drops malformed elements, sorts by last-opened time and caps the list at
 * fifty. saveProgress reads the current list, replaces any entry for the same article with a fresh
 * one at the front, and writes the whole array back. A stored string that fails to parse reads as
 * empty, so the next save replaces it with a one-entry list.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MediathekRecentStorage(context: Context) {
    /**
     * Holding the application context rather than the caller's context keeps a short-lived context
     * from being retained by this object.
     */
    private val applicationContext = context.applicationContext

    suspend fun readEntries(): List<MediathekRecentEntry> {
        // A missing key becomes an empty string, so absent and blank history both return an empty
        // list without parsing.
        val raw = applicationContext.appDataStore.data.first()[AppPreferenceKeys.MEDIATHEK_RECENT_HISTORY].orEmpty()
        if (raw.isBlank()) return emptyList()

        return withContext(Dispatchers.Default) {
            // A malformed array string makes the whole read return empty, while a single bad
            // element is only skipped because parseEntry returns null for it.
            runCatching {
                val array = JSONArray(raw)
                buildList {
                    for (index in 0 until array.length()) {
                        parseEntry(array.optJSONObject(index))?.let(::add)
                    }
                }.sortedByDescending { it.lastOpenedAt }
                    .take(MAX_RECENT_ENTRIES)
            }.getOrDefault(emptyList())
        }
    }

    /**
     * Each lookup reads and parses the full stored list again, and only the newest fifty entries
     * can be found.
     */
    suspend fun findEntry(id: Int): MediathekRecentEntry? {
        return readEntries().firstOrNull { it.id == id }
    }

    suspend fun saveProgress(
        article: MediathekPostDetail,
        playbackEntry: MediathekPlaybackEntry,
        positionMs: Long,
        durationMs: Long
    ) {
        // The old entry for this id is removed first, so ids stay unique. For example, with fifty
        // stored entries and a new id, the insert makes fifty-one and take drops the oldest.
        val nextEntries = readEntries()
            .filterNot { it.id == article.id }
            .toMutableList()
            .apply {
                add(
                    0,
                    MediathekRecentEntry(
                        id = article.id,
                        section = article.section,
                        title = article.title,
                        originalTitle = article.originalTitle,
                        year = article.year,
                        poster = article.poster,
                        categories = article.categories,
                        countries = article.countries,
                        translation = playbackEntry.translation,
                        playbackQuality = playbackEntry.quality,
                        seasonNumber = playbackEntry.seasonNumber,
                        episodeNumber = playbackEntry.episodeNumber,
                        positionMs = positionMs.coerceAtLeast(0L),
                        durationMs = durationMs.coerceAtLeast(0L),
                        lastOpenedAt = System.currentTimeMillis()
                    )
                )
            }
            .take(MAX_RECENT_ENTRIES)
        writeEntries(nextEntries)
    }

    private suspend fun writeEntries(entries: List<MediathekRecentEntry>) {
        val raw = withContext(Dispatchers.Default) {
            JSONArray().apply {
                // Missing season or episode numbers are written as JSON null so that optIntOrNull
                // reads them back as null.
                entries.forEach { entry ->
                    put(
                        JSONObject()
                            .put("id", entry.id)
                            .put("section", entry.section)
                            .put("title", entry.title)
                            .put("original_title", entry.originalTitle)
                            .put("year", entry.year)
                            .put("poster", entry.poster)
                            .put("categories", JSONArray(entry.categories))
                            .put("countries", JSONArray(entry.countries))
                            .put("translation", entry.translation)
                            .put("quality", entry.playbackQuality)
                            .put("season", entry.seasonNumber ?: JSONObject.NULL)
                            .put("episode", entry.episodeNumber ?: JSONObject.NULL)
                            .put("position_ms", entry.positionMs)
                            .put("duration_ms", entry.durationMs)
                            .put("last_opened_at", entry.lastOpenedAt)
                    )
                }
            }.toString()
        }

        // The new string replaces the whole previous history value in one edit.
        applicationContext.appDataStore.edit { preferences ->
            preferences[AppPreferenceKeys.MEDIATHEK_RECENT_HISTORY] = raw
        }
    }

    private fun parseEntry(source: JSONObject?): MediathekRecentEntry? {
        if (source == null) return null
        // An entry without a positive id or a non-blank title is dropped, and other missing fields
        // default to zero or an empty string.
        val id = source.optInt("id", 0)
        val title = source.optString("title", "").trim()
        if (id <= 0 || title.isBlank()) return null

        return MediathekRecentEntry(
            id = id,
            section = source.optInt("section", 0),
            title = title,
            originalTitle = source.optString("original_title", "").trim(),
            year = source.optInt("year", 0),
            poster = source.optString("poster", "").trim(),
            categories = source.optJSONArray("categories").toStringList(),
            countries = source.optJSONArray("countries").toStringList(),
            translation = source.optString("translation", "").trim(),
            playbackQuality = source.optString("quality", "").trim(),
            seasonNumber = source.optIntOrNull("season"),
            episodeNumber = source.optIntOrNull("episode"),
            positionMs = source.optLong("position_ms", 0L).coerceAtLeast(0L),
            durationMs = source.optLong("duration_ms", 0L).coerceAtLeast(0L),
            lastOpenedAt = source.optLong("last_opened_at", 0L)
        )
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // Blank or whitespace-only elements are skipped, so the list read back can be
                // shorter than the list that was written.
                val value = optString(index, "").trim()
                if (value.isNotBlank()) add(value)
            }
        }
    }

    private fun JSONObject.optIntOrNull(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        // A zero or negative stored value gives null, the same as a missing key, so season 0
        // cannot be represented.
        return optInt(key, 0).takeIf { it > 0 }
    }

    private companion object {
        /**
         * This cap is applied both when reading and when saving, so the stored array never grows
         * past fifty entries through saveProgress.
         */
        const val MAX_RECENT_ENTRIES = 50
    }
}
