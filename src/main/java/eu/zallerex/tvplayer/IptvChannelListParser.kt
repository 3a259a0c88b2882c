/*
 * Turns a channel list JSON object into IptvCountry values and looks up countries and channels in
 * the result. Each top-level key names a country whose object carries land, id, state, group_only
 * and a channels array. Parsing runs parseCountries, then parseCountry, then parseChannels, then
 * parseChannel. Entries that are not objects, or that have a blank key or channel_id, are dropped.
 * The lookup functions trim their query and return null when it is blank.
 */
package eu.zallerex.tvplayer

import org.json.JSONArray
import org.json.JSONObject

internal object IptvChannelListParser {
    private const val JSON_CHANNELS = "channels"
    private const val JSON_CHANNEL_ID = "channel_id"
    private const val JSON_CHANNEL_NAME = "channel_name"
    private const val JSON_LAND = "land"
    private const val JSON_LANG = "lang"
    private const val JSON_GROUP = "group"
    private const val JSON_JUFREE = "jufree"
    private const val JSON_LOGO = "logo"
    private const val JSON_CATCHUP = "catchup"
    private const val JSON_CATCHUP_DAYS = "catchup_days"
    private const val JSON_TIMESHIFT = "timeshift"
    private const val JSON_STATE = "state"
    private const val JSON_ID = "id"
    private const val JSON_GROUP_ONLY = "group_only"
    private const val JSON_EPG_CHANNEL_ID = "tvg_id"
    /**
     * Parses to an empty country list, because the object has no keys.
     */
    const val EMPTY_CHANNEL_LIST_JSON = "{}"

    fun parseCountries(channelListJson: String): List<IptvCountry> {
        val normalizedJson = channelListJson.trim()
        if (normalizedJson.isEmpty()) {
            return emptyList()
        }

        // A malformed or non-object top level makes JSONObject throw, and then the whole result is
        // empty, even if some countries were already parsed.
        return runCatching {
            val channelListObject = JSONObject(normalizedJson)
            buildList {
                val countryKeys = channelListObject.keys()
                while (countryKeys.hasNext()) {
                    val rawCountryKey = countryKeys.next()
                    val countryKey = rawCountryKey.trim()
                    if (countryKey.isEmpty()) {
                        continue
                    }

                    // The value is read with the untrimmed key, since a key like " de " is stored
                    // trimmed as "de" but exists in the JSON only with its spaces. A non-object
                    // value skips the country.
                    val countryObject = channelListObject.optJSONObject(rawCountryKey) ?: continue
                    val country = parseCountry(
                        countryKey = countryKey,
                        countryObject = countryObject,
                    ) ?: continue
                    add(country)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun findCountry(
        countries: List<IptvCountry>,
        countryKey: String,
    ): IptvCountry? {
        val normalizedCountryKey = countryKey.trim()
        if (normalizedCountryKey.isEmpty()) {
            return null
        }

        // Exact key matches across all countries win over display-name matches, both ignoring
        // case. For example, "DE" finds key "de", while "Germany" matches on land only when no key
        // equals it.
        return countries.firstOrNull { country ->
            country.countryKey.equals(normalizedCountryKey, ignoreCase = true)
        } ?: countries.firstOrNull { country ->
            country.land.equals(normalizedCountryKey, ignoreCase = true)
        }
    }

    fun findChannel(
        countries: List<IptvCountry>,
        channelId: String,
    ): IptvChannel? {
        val normalizedChannelId = channelId.trim()
        if (normalizedChannelId.isEmpty()) {
            return null
        }

        // Countries are scanned in list order, and channel IDs compare case-sensitively. If the
        // same ID appears in two countries, the earlier country's channel is returned.
        for (country in countries) {
            val match = country.channels.firstOrNull { channel ->
                channel.channelId == normalizedChannelId
            }
            if (match != null) {
                return match
            }
        }

        return null
    }

    fun findChannel(
        country: IptvCountry,
        channelId: String,
    ): IptvChannel? {
        val normalizedChannelId = channelId.trim()
        if (normalizedChannelId.isEmpty()) {
            return null
        }

        // Same exact, case-sensitive ID match as the list overload, limited to this one country.
        return country.channels.firstOrNull { channel ->
            channel.channelId == normalizedChannelId
        }
    }

    private fun parseCountry(
        countryKey: String,
        countryObject: JSONObject,
    ): IptvCountry? {
        val normalizedCountryKey = countryKey.trim()
        if (normalizedCountryKey.isEmpty()) {
            return null
        }

        // The display name falls back to the key when land is missing or blank. For example,
        // {"land": "  "} under key "at" gives land "at".
        val countryName = countryObject.optString(JSON_LAND, normalizedCountryKey)
            .trim()
            .ifEmpty { normalizedCountryKey }

        return IptvCountry(
            countryKey = normalizedCountryKey,
            id = countryObject.optString(JSON_ID, "").trim(),
            land = countryName,
            state = countryObject.optString(JSON_STATE, "").trim(),
            channels = parseChannels(
                channelsArray = countryObject.optJSONArray(JSON_CHANNELS),
            ),
            groupOnly = countryObject.optBoolean(JSON_GROUP_ONLY, false),
        )
    }

    private fun parseChannels(
        channelsArray: JSONArray?,
    ): List<IptvChannel> {
        // A country without a channels array still parses, with no channels.
        if (channelsArray == null) {
            return emptyList()
        }

        return buildList {
            for (index in 0 until channelsArray.length()) {
                // Array entries that are not objects are skipped without affecting the remaining
                // indexes.
                val channelObject = channelsArray.optJSONObject(index) ?: continue
                add(
                    parseChannel(
                        channelObject = channelObject,
                    ) ?: continue,
                )
            }
        }
    }

    private fun parseChannel(
        channelObject: JSONObject,
    ): IptvChannel? {
        // channel_id is the only required field. optString coerces numbers to text, so 42 becomes
        // "42", which findChannel then matches as a string.
        val channelId = channelObject.optString(JSON_CHANNEL_ID, "").trim()
        if (channelId.isEmpty()) {
            return null
        }

        // Every other field defaults to an empty string when absent, so callers never see a
        // missing value.
        return IptvChannel(
            channelId = channelId,
            channelName = channelObject.optString(JSON_CHANNEL_NAME, "").trim(),
            land = channelObject.optString(JSON_LAND, "").trim(),
            lang = channelObject.optString(JSON_LANG, "").trim(),
            group = channelObject.optString(JSON_GROUP, "").trim(),
            jufree = channelObject.optString(JSON_JUFREE, "").trim(),
            logo = channelObject.optString(JSON_LOGO, "").trim(),
            catchup = channelObject.optString(JSON_CATCHUP, "").trim(),
            catchupDays = channelObject.optString(JSON_CATCHUP_DAYS, "").trim(),
            timeshift = channelObject.optString(JSON_TIMESHIFT, "").trim(),
            state = channelObject.optString(JSON_STATE, "").trim(),
            epgChannelId = channelObject.optString(JSON_EPG_CHANNEL_ID, "").trim(),
        )
    }
}
