/*
 * Turns a JSON filter response into MediathekFilterData, returning null when state is not "ok" or
 * items is absent. Each of the five sub-objects becomes a list of key/title options, and a missing
 * sub-object yields an empty list.
 */
package eu.zallerex.tvplayer

import org.json.JSONObject

object MediathekFilterParser {
    fun parseFilterData(response: JSONObject): MediathekFilterData? {
        val state = response.optString("state", "")
        // Surrounding spaces and case are ignored, so " OK " is accepted.
        if (!state.trim().equals("ok", ignoreCase = true)) return null

        val items = response.optJSONObject("items") ?: return null
        return MediathekFilterData(
            sections = items.optJSONObject("sections").toMediathekFilterOptions(),
            countries = items.optJSONObject("countries").toMediathekFilterOptions(),
            categories = items.optJSONObject("categories").toMediathekFilterOptions(),
            years = items.optJSONObject("years").toMediathekFilterOptions(),
            vo = items.optJSONObject("vo").toMediathekFilterOptions()
        )
    }

    /**
     * Entries with a blank key or a blank title are dropped, and both are stored trimmed.
     */
    private fun JSONObject?.toMediathekFilterOptions(): List<MediathekFilterOption> {
        if (this == null) return emptyList()

        return keys()
            .asSequence()
            .mapNotNull { rawKey ->
                val key = rawKey.trim()
                if (key.isBlank()) return@mapNotNull null

                // The lookup uses the untrimmed raw key, because only the stored key was trimmed;
                // any value type becomes its string form.
                val title = opt(rawKey)?.toString()?.trim().orEmpty()
                if (title.isBlank()) return@mapNotNull null
                MediathekFilterOption(key = key, title = title)
            }
            .toList()
    }
}
