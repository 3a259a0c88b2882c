/*
 * Reads and writes IPTV settings in the app's preference DataStore, and turns stored URL templates
 * into live, catch-up and logo URLs. Every reader takes one snapshot through readPreferences.
 * Every writer runs inside a single appDataStore.edit transaction and hands the change to the
 * package-level function of the same name. A non-blank API token selects the server channel list;
 * without one, the local playlist repository supplies it. Favorites and recent channels are stored
 * as JSON arrays, with adult entries dropped and ids deduplicated both on write and on parse, and
 * recents capped at MAX_RECENT_CHANNELS.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.Locale

object IptvStorage {
    /**
     * Both spellings are replaced by the IPTV key in replaceStreamPlaceholders, with exact,
     * case-sensitive matching.
     */
    private const val TOKEN_PLACEHOLDER_LOWER = "{token}"
    private const val TOKEN_PLACEHOLDER_UPPER = "{TOKEN}"

    // Matches any placeholder still left in a resolved local catch-up URL.
    private val LOCAL_ARCHIVE_PLACEHOLDER_REGEX =
        Regex("""\$\{[^}]+\}|\{[A-Za-z_][A-Za-z0-9_]*\}""")
    /**
     * {START} and {STOP} are also substituted, ignoring case, in local catch-up URLs. The
     * -TIMESTAMP forms are only handled in replaceStreamPlaceholders, and only when it is given
     * non-null times.
     */
    private const val START_TIMESTAMP_PLACEHOLDER = "{START}"
    private const val START_TIMESTAMP_PLACEHOLDER_LONG = "{START-TIMESTAMP}"
    private const val STOP_TIMESTAMP_PLACEHOLDER = "{STOP}"
    private const val STOP_TIMESTAMP_PLACEHOLDER_LONG = "{STOP-TIMESTAMP}"
    private const val IPTV_KEY_PLACEHOLDER = "{IPTV-KEY}"
    private const val IPTV_KEY_PLACEHOLDER_UNDERSCORE = "{IPTV_KEY}"
    private const val IPTV_KEY_PLACEHOLDER_COMPACT = "{IPTVKEY}"
    /**
     * All four channel-id spellings map to the same id. {CHANNEL} is not a substring of the
     * others, so the order of their replacement does not matter.
     */
    private const val CHANNEL_ID_PLACEHOLDER_DASH = "{CHANNEL-ID}"
    private const val CHANNEL_ID_PLACEHOLDER_UNDERSCORE = "{CHANNEL_ID}"
    private const val CHANNEL_ID_PLACEHOLDER_COMPACT = "{CHANNELID}"
    private const val CHANNEL_ID_PLACEHOLDER_GENERIC = "{CHANNEL}"
    private const val CHANNEL_LOGO_PLACEHOLDER = "{CHANNEL-LOGO}"
    private const val IPTV_SERVER_URL_PLACEHOLDER = "{IPTV_SERVER_URL}"
    /**
     * Keys of a channel JSON object, shared by channelToJson and parseChannel. The key tvg_id
     * carries epgChannelId.
     */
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
    private const val JSON_EPG_CHANNEL_ID = "tvg_id"
    /**
     * List modes are normalized so that any value other than FAVORITES, in any case, is stored and
     * read back as COUNTRY.
     */
    private const val CHANNEL_LIST_MODE_COUNTRY = "COUNTRY"
    private const val CHANNEL_LIST_MODE_FAVORITES = "FAVORITES"
    private const val JSON_CHANNEL_LIST_MODE = "channel_list_mode"
    private const val JSON_WATCHED_AT_EPOCH_MILLIS = "watched_at_epoch_millis"
    private const val JSON_COUNTRY = "country"
    /**
     * Compared ignoring case and surrounding spaces against land, group and country values to mark
     * adult content.
     */
    private const val ADULT_COUNTRY_KEY = "XXX"
    /**
     * The DEV_U18 preference hides adult content only when it equals this value, ignoring case.
     */
    private const val ADULT_HIDDEN_VALUE = "HIDEN"
    /**
     * Applied both when recents are serialized and when they are parsed, so a longer stored array
     * is still read back as at most five entries.
     */
    private const val MAX_RECENT_CHANNELS = 5

    /**
     * Display values read from one preference snapshot. Each map is parsed from a JSON object
     * string and is empty when the preference is missing or not valid JSON.
     */
    data class DisplayMetadata(
        val logoUrlTemplate: String,
        val landCodes: Map<String, String>,
        val landTranslations: Map<String, String>,
        val groupTranslations: Map<String, String>
    )

    /**
     * Stream templates and key read from one preference snapshot. serverUrls comes from
     * parseUrlList and is empty when nothing is stored.
     */
    data class StreamMetadata(
        val liveUrlTemplate: String,
        val archiveUrlTemplate: String,
        val iptvKey: String,
        val serverUrls: List<String> = emptyList()
    )

    /**
     * With a non-blank API token, returns the stored server JSON trimmed, which may be empty.
     * Without a token, the combined local playlist JSON is returned instead.
     */
    suspend fun readChannelListJson(context: Context): String {
        val preferences = readPreferences(context)
        val serverJson = preferences[AppPreferenceKeys.IPTV_CHANNELLIST].orEmpty().trim()
        val hasAuth = !preferences[AppPreferenceKeys.API_TOKEN].orEmpty().trim().isEmpty()
        return if (hasAuth) {
            serverJson
        } else {
            LocalIptvPlaylistRepository.readCombinedChannelListJson(context)
        }
    }

    /**
     * Uses the same token test as readChannelListJson, so both always agree on the source for a
     * given preference state.
     */
    suspend fun readChannelListSource(context: Context): ChannelListSource {
        val hasAuth = !readPreferences(context)[AppPreferenceKeys.API_TOKEN].orEmpty().trim().isEmpty()
        return if (hasAuth) ChannelListSource.SERVER else ChannelListSource.LOCAL
    }

    enum class ChannelListSource {
        SERVER,
        LOCAL
    }

    /**
     * A missing or empty DEV_U18 value gives false, so adult content is shown by default.
     */
    suspend fun isAdultContentHidden(context: Context): Boolean {
        val value = readPreferences(context)[AppPreferenceKeys.DEV_U18].orEmpty().trim()
        return value.equals(ADULT_HIDDEN_VALUE, ignoreCase = true)
    }

    /**
     * For example, " xxx " is adult, while "XXX2" is not.
     */
    fun isAdultCountryOrGroup(value: String): Boolean {
        return value.trim().equals(ADULT_COUNTRY_KEY, ignoreCase = true)
    }

    fun isAdultChannel(channel: IptvChannel): Boolean {
        return isAdultCountryOrGroup(channel.land) || isAdultCountryOrGroup(channel.group)
    }

    /**
     * One snapshot is read, so the four fields cannot mix two different preference states.
     */
    suspend fun readDisplayMetadata(context: Context): DisplayMetadata {
        val preferences = readPreferences(context)
        return DisplayMetadata(
            logoUrlTemplate = preferences[AppPreferenceKeys.IPTV_LOGO_URL].orEmpty().trim(),
            landCodes = parseStringMap(preferences[AppPreferenceKeys.IPTV_LAND_CODE].orEmpty()),
            landTranslations = parseStringMap(preferences[AppPreferenceKeys.IPTV_LAND_TRANSLATE].orEmpty()),
            groupTranslations = parseStringMap(preferences[AppPreferenceKeys.IPTV_GROUPS_TRANSLATE].orEmpty())
        )
    }

    suspend fun readStreamMetadata(context: Context): StreamMetadata {
        val preferences = readPreferences(context)
        return StreamMetadata(
            liveUrlTemplate = preferences[AppPreferenceKeys.IPTV_LIVE_URL].orEmpty().trim(),
            archiveUrlTemplate = preferences[AppPreferenceKeys.IPTV_ARCHIV_URL].orEmpty().trim(),
            iptvKey = preferences[AppPreferenceKeys.IPTV_KEY].orEmpty().trim(),
            serverUrls = parseUrlList(preferences[AppPreferenceKeys.IPTV_SERVER_URLS])
        )
    }

    /**
     * Accepts three shapes. An empty or null value gives an empty list. A value not starting with
     * "[" becomes a one-element list as it stands, even if it contains commas. A JSON array gives
     * its trimmed, non-empty strings, so ["  a ", ""] becomes [a].
     */
    fun parseUrlList(value: String?): List<String> {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        if (!raw.startsWith("[")) return listOf(raw)

        // Broken JSON after a leading "[" yields an empty list rather than the raw text.
        return runCatching {
            val jsonArray = JSONArray(raw)
            (0 until jsonArray.length())
                .map { index -> jsonArray.optString(index, "").trim() }
                .filter { it.isNotEmpty() }
        }.getOrDefault(emptyList())
    }

    /**
     * Expands a stream template into one candidate per server. A trailing slash on each server is
     * removed, so the template "{IPTV_SERVER_URL}/live" with the server "s1/" becomes "s1/live".
     * Blank server entries are dropped.
     */
    fun buildStreamCandidates(streamUrl: String?, serverUrls: List<String>): List<IptvStreamCandidate> {
        val template = streamUrl?.trim().orEmpty()
        if (template.isEmpty()) return emptyList()

        val cleanServerUrls = serverUrls
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotEmpty() }

        // Candidates keep the order of serverUrls. When the list is empty after cleaning, the
        // result is empty.
        if (template.contains(IPTV_SERVER_URL_PLACEHOLDER)) {
            // Without a server the template cannot become a URL.
            return cleanServerUrls.map { serverUrl ->
                IptvStreamCandidate(
                    serverUrl,
                    template.replace(IPTV_SERVER_URL_PLACEHOLDER, serverUrl)
                )
            }
        }

        // A template without the server placeholder is used as is; an empty server value marks
        // that no server was substituted.
        return listOf(IptvStreamCandidate("", template))
    }

    /**
     * An absolute http or https logo value is returned unchanged, even when the template is empty.
     * Otherwise the template must contain {CHANNEL-LOGO}: "x/{CHANNEL-LOGO}" with "a.png" gives
     * "x/a.png". A blank logo or template gives null.
     */
    fun buildChannelLogoUrl(logoUrlTemplate: String, logoFileName: String): String? {
        val template = logoUrlTemplate.trim()
        val logoValue = logoFileName.trim()
        if (logoValue.startsWith("http://", ignoreCase = true) || logoValue.startsWith("https://", ignoreCase = true)) return logoValue

        if (template.isEmpty() || logoValue.isEmpty() || !template.contains(CHANNEL_LOGO_PLACEHOLDER)) return null
        return template.replace(CHANNEL_LOGO_PLACEHOLDER, logoValue).trim().takeIf { it.isNotEmpty() }
    }

    /**
     * The channel's state takes precedence when it is an absolute http or https URL. Otherwise the
     * template is filled with the channel id and key. An empty key is allowed here, but a null
     * channel or blank id gives null.
     */
    fun buildLiveStreamUrl(
        liveUrlTemplate: String,
        iptvKey: String,
        channel: IptvChannel?
    ): String? {
        val template = liveUrlTemplate.trim()
        val iptvKeyValue = iptvKey.trim()
        val channelId = channel?.channelId.orEmpty().trim()
        val state = channel?.state.orEmpty().trim()
        if (state.startsWith("http://", ignoreCase = true) || state.startsWith("https://", ignoreCase = true)) return state

        if (template.isEmpty() || channelId.isEmpty()) return null
        return replaceStreamPlaceholders(
            template = template,
            iptvKey = iptvKeyValue,
            channelId = channelId,
            startEpochSeconds = null,
            stopEpochSeconds = null
        ).takeIf { it.isNotEmpty() }
    }

    /**
     * Start and duration are computed from milliseconds. Start 120_500 ms and stop 180_400 ms give
     * start 120 and duration 59_900 / 1000 = 59. A stop at or before the start still gives a
     * duration of 1.
     */
    fun buildServerArchiveStreamUrl(
        archiveUrlTemplate: String,
        iptvKey: String,
        channel: IptvChannel?,
        startEpochMillis: Long,
        stopEpochMillis: Long
    ): String? {
        val template = archiveUrlTemplate.trim()
        val iptvKeyValue = iptvKey.trim()
        val channelId = channel?.channelId.orEmpty().trim()
        val startEpochSeconds = startEpochMillis / 1000L
        val durationSeconds = ((stopEpochMillis - startEpochMillis) / 1000L).coerceAtLeast(1L)

        // Unlike the live builder, a blank key also rejects the request. A start below one second
        // past the epoch returns null.
        if (template.isBlank() || channelId.isBlank() || iptvKeyValue.isBlank() || startEpochSeconds <= 0L) return null
        // These placeholders are matched exactly and case-sensitively, independently of
        // replaceStreamPlaceholders.
        return template
            .replace("{CHANNELID}", channelId)
            .replace("{TOKEN}", iptvKeyValue)
            .replace("{STARTTIMETIME}", startEpochSeconds.toString())
            .replace("{DURATION}", durationSeconds.toString())
    }

    /**
     * Channel ids starting with "local:", in any case, use the playlist's own catch-up data and
     * ignore the template and key. All other ids use the server archive template.
     */
    fun buildArchiveStreamUrl(
        archiveUrlTemplate: String,
        iptvKey: String,
        channel: IptvChannel?,
        startEpochMillis: Long,
        stopEpochMillis: Long
    ): String? {
        val channelId = channel?.channelId.orEmpty().trim()
        return if (channelId.startsWith("local:", ignoreCase = true)) {
            buildLocalArchiveStreamUrl(
                channel = channel,
                startEpochMillis = startEpochMillis,
                stopEpochMillis = stopEpochMillis
            )
        } else {
            buildServerArchiveStreamUrl(
                archiveUrlTemplate = archiveUrlTemplate,
                iptvKey = iptvKey,
                channel = channel,
                startEpochMillis = startEpochMillis,
                stopEpochMillis = stopEpochMillis
            )
        }
    }

    /**
     * nowEpochMillis only feeds the offset value and can be passed in to get a fixed result.
     */
    fun buildLocalArchiveStreamUrl(
        channel: IptvChannel?,
        startEpochMillis: Long,
        stopEpochMillis: Long,
        nowEpochMillis: Long = System.currentTimeMillis()
    ): String? {
        val liveStreamUrl = channel?.state.orEmpty().trim()
        val catchupSource = channel?.jufree.orEmpty().trim()
        val catchupMode = channel?.catchup.orEmpty().trim().lowercase(Locale.ROOT)
        // Requires a positive start and a stop strictly after it; otherwise the result is null.
        if (startEpochMillis <= 0L || stopEpochMillis <= startEpochMillis) return null

        // Picks the catch-up base URL. The branches are checked in order, and the first match
        // wins.
        val resolvedCatchupSource = when {
            // An absolute catch-up source is used directly and does not need a live URL.
            catchupSource.startsWith("http://", ignoreCase = true) || catchupSource.startsWith("https://", ignoreCase = true) -> catchupSource
            // A relative or blank source is only usable against an absolute http or https live
            // URL; otherwise null is returned.
            catchupSource.isBlank() || (!liveStreamUrl.startsWith("http://", ignoreCase = true) && !liveStreamUrl.startsWith("https://", ignoreCase = true)) -> return null
            catchupMode == "append" -> appendLocalCatchupSource(liveStreamUrl, catchupSource)
            // A source starting with "?" or "&" is appended even when the mode is not "append".
            catchupSource.startsWith("?") || catchupSource.startsWith("&") -> appendLocalCatchupSource(liveStreamUrl, catchupSource)
            else -> runCatching {
                URI(liveStreamUrl).resolve(catchupSource).toString()
            }.getOrNull().orEmpty().trim().takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) } ?: return null
        }

        // With start 1_000_000 ms, stop 1_600_000 ms and now 1_900_000 ms, the values are start
        // 1000, stop 1600, duration 600 and offset 900. When now is before the start, the offset
        // is 0.
        val startSeconds = startEpochMillis / 1000L
        val stopSeconds = stopEpochMillis / 1000L
        val durationSeconds = (stopSeconds - startSeconds).coerceAtLeast(1L)
        val nowSeconds = nowEpochMillis / 1000L
        val offsetSeconds = (nowSeconds - startSeconds).coerceAtLeast(0L)
        // The ${...} forms must be replaced before the brace forms. Replacing {START} first,
        // ignoring case, would turn "${start}" into "$" followed by the number.
        val resolvedUrl = resolvedCatchupSource
            .replace("\${start}", startSeconds.toString(), ignoreCase = true)
            .replace("\${timestamp}", startSeconds.toString(), ignoreCase = true)
            .replace("\${utc}", startSeconds.toString(), ignoreCase = true)
            .replace("\${lutc}", startSeconds.toString(), ignoreCase = true)
            .replace("\${end}", stopSeconds.toString(), ignoreCase = true)
            .replace("\${stop}", stopSeconds.toString(), ignoreCase = true)
            .replace("\${duration}", durationSeconds.toString(), ignoreCase = true)
            .replace("\${offset}", offsetSeconds.toString(), ignoreCase = true)
            .replace(START_TIMESTAMP_PLACEHOLDER, startSeconds.toString(), ignoreCase = true)
            .replace("{TIMESTAMP}", startSeconds.toString(), ignoreCase = true)
            .replace("{UTC}", startSeconds.toString(), ignoreCase = true)
            .replace("{LUTC}", startSeconds.toString(), ignoreCase = true)
            .replace("{END}", stopSeconds.toString(), ignoreCase = true)
            .replace(STOP_TIMESTAMP_PLACEHOLDER, stopSeconds.toString(), ignoreCase = true)
            .replace("{DURATION}", durationSeconds.toString(), ignoreCase = true)
            .replace("{OFFSET}", offsetSeconds.toString(), ignoreCase = true)
            .trim()

        // A result still holding any ${...} or {identifier} placeholder is rejected as null
        // instead of being returned half-filled.
        return resolvedUrl.takeIf { it.isNotEmpty() && !LOCAL_ARCHIVE_PLACEHOLDER_REGEX.containsMatchIn(it) }
    }

    /**
     * Joins a query fragment to the live URL: "a?x=1" with "?t=5" gives "a?x=1&t=5", and "a" with
     * "&t=5" gives "a?t=5". Every other case is plain concatenation, so "a" with "?t=5" gives
     * "a?t=5".
     */
    private fun appendLocalCatchupSource(liveStreamUrl: String, catchupSource: String): String {
        return when {
            catchupSource.startsWith("?") && liveStreamUrl.contains("?") ->
                liveStreamUrl + "&" + catchupSource.removePrefix("?")
            catchupSource.startsWith("&") && !liveStreamUrl.contains("?") ->
                liveStreamUrl + "?" + catchupSource.removePrefix("&")
            else ->
                liveStreamUrl + catchupSource
        }
    }

    /**
     * All replacements are exact and case-sensitive. Time placeholders stay untouched when their
     * value is null, which is how buildLiveStreamUrl calls this.
     */
    private fun replaceStreamPlaceholders(
        template: String,
        iptvKey: String,
        channelId: String,
        startEpochSeconds: Long?,
        stopEpochSeconds: Long?
    ): String {
        var value = template
            .replace(CHANNEL_ID_PLACEHOLDER_DASH, channelId)
            .replace(CHANNEL_ID_PLACEHOLDER_UNDERSCORE, channelId)
            .replace(CHANNEL_ID_PLACEHOLDER_COMPACT, channelId)
            .replace(CHANNEL_ID_PLACEHOLDER_GENERIC, channelId)
            .replace(IPTV_KEY_PLACEHOLDER, iptvKey)
            .replace(IPTV_KEY_PLACEHOLDER_UNDERSCORE, iptvKey)
            .replace(IPTV_KEY_PLACEHOLDER_COMPACT, iptvKey)
            .replace(TOKEN_PLACEHOLDER_UPPER, iptvKey)
            .replace(TOKEN_PLACEHOLDER_LOWER, iptvKey)

        if (startEpochSeconds != null) {
            value = value
                .replace(START_TIMESTAMP_PLACEHOLDER, startEpochSeconds.toString())
                .replace(START_TIMESTAMP_PLACEHOLDER_LONG, startEpochSeconds.toString())
        }

        if (stopEpochSeconds != null) {
            value = value
                .replace(STOP_TIMESTAMP_PLACEHOLDER, stopEpochSeconds.toString())
                .replace(STOP_TIMESTAMP_PLACEHOLDER_LONG, stopEpochSeconds.toString())
        }

        return value.trim()
    }

    /**
     * Looks up the trimmed key exactly, with case kept. A missing or blank translation falls back
     * to the trimmed key, and a blank key gives "".
     */
    fun resolveCountryDisplayName(
        countryKey: String,
        landTranslations: Map<String, String>
    ): String {
        val normalizedKey = countryKey.trim()
        if (normalizedKey.isEmpty()) return ""
        return landTranslations[normalizedKey]?.trim()?.takeIf { it.isNotEmpty() } ?: normalizedKey
    }

    /**
     * Same lookup rules as resolveCountryDisplayName, applied to group names.
     */
    fun resolveGroupDisplayName(
        group: String,
        groupTranslations: Map<String, String>
    ): String {
        val normalizedGroup = group.trim()
        if (normalizedGroup.isEmpty()) return ""
        return groupTranslations[normalizedGroup]?.trim()?.takeIf { it.isNotEmpty() } ?: normalizedGroup
    }

    /**
     * XXX, MIX and 4K are matched first, ignoring case. Otherwise the first slash-separated code
     * in landCodes decides. With {"DE": "de/at"}, the key DE gives FLAG "de". With {"EU": "eur"},
     * EU gives TEXT "EUR". A missing key gives the key itself in upper case, and a blank key gives
     * "?".
     */
    fun resolveCountryVisual(
        countryKey: String,
        landCodes: Map<String, String>
    ): CountryVisual {
        val normalizedKey = countryKey.trim()
        val keyUpper = normalizedKey.uppercase(Locale.ROOT)
        if (keyUpper == ADULT_COUNTRY_KEY) return CountryVisual(CountryVisualType.ADULT, "18+")
        if (keyUpper == "MIX") return CountryVisual(CountryVisualType.TEXT, "MIX")
        if (keyUpper == "4K") return CountryVisual(CountryVisualType.TEXT, "4K")

        val rawCodes = landCodes[normalizedKey].orEmpty().trim()
        // The landCodes lookup uses the trimmed key with case kept, so "de" does not find an entry
        // stored under "DE".
        val primaryCode = rawCodes.split("/").firstOrNull().orEmpty().trim().lowercase(Locale.ROOT)
        if (isRecognizedCountryCode(primaryCode)) return CountryVisual(CountryVisualType.FLAG, primaryCode)

        // The primary code is blank only when the raw codes are blank or start with "/". For
        // example, "/x" falls back to the raw text and shows "/X".
        val fallback = primaryCode
            .ifBlank { rawCodes }
            .ifBlank { normalizedKey }
            .ifBlank { "?" }
        return CountryVisual(CountryVisualType.TEXT, fallback.uppercase(Locale.ROOT))
    }

    /**
     * Accepts exactly two ASCII letters; the caller lowercases before checking.
     */
    private fun isRecognizedCountryCode(value: String): Boolean {
        return value.length == 2 && value.all { it in 'a'..'z' }
    }

    /**
     * A missing or blank stored country gives null rather than "".
     */
    suspend fun readLastSelectedCountry(context: Context): String? {
        return readPreferences(context)[AppPreferenceKeys.IPTV_LAST_SELECTED_COUNTRY]
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Blank keys are ignored without opening a write transaction.
     */
    suspend fun saveLastSelectedCountry(context: Context, countryKey: String) {
        val normalizedCountry = countryKey.trim()
        if (normalizedCountry.isEmpty()) return

        context.applicationContext.appDataStore.edit { preferences ->
            eu.zallerex.tvplayer.saveLastSelectedCountry(preferences, normalizedCountry)
        }
    }

    /**
     * Returns null for a missing value, invalid JSON, or an object without a channel_id.
     */
    suspend fun readLastSelectedChannel(context: Context): IptvChannel? {
        val channelJson = readPreferences(context)[AppPreferenceKeys.IPTV_LAST_SELECTED_CHANNEL].orEmpty().trim()
        if (channelJson.isEmpty()) return null

        return runCatching {
            parseChannel(JSONObject(channelJson))
        }.getOrNull()
    }

    /**
     * A missing value is read as COUNTRY.
     */
    suspend fun readLastChannelListMode(context: Context): String {
        return normalizeChannelListMode(
            readPreferences(context)[AppPreferenceKeys.IPTV_LAST_CHANNEL_LIST_MODE]
        )
    }

    suspend fun readRecentChannels(context: Context): List<IptvRecentChannel> {
        val recentChannelsJson = readPreferences(context)[AppPreferenceKeys.IPTV_RECENT_CHANNELS].orEmpty().trim()
        return parseRecentChannels(recentChannelsJson)
    }

    suspend fun readFavoriteChannels(context: Context): List<IptvChannel> {
        val favoriteChannelsJson = readPreferences(context)[AppPreferenceKeys.IPTV_FAVORITE_CHANNELS].orEmpty().trim()
        return parseFavoriteChannels(favoriteChannelsJson)
    }

    /**
     * Stored ids are already trimmed by parseChannel, so the trimmed argument is compared
     * directly.
     */
    suspend fun isFavoriteChannel(context: Context, channelId: String): Boolean {
        val normalizedChannelId = channelId.trim()
        if (normalizedChannelId.isEmpty()) return false

        return readFavoriteChannels(context).any { it.channelId == normalizedChannelId }
    }

    /**
     * Channels with a blank id, and adult channels, are not written; the current favorites are
     * returned instead. updatedFavorites is set inside the edit block, and edit returns only after
     * that block has run, so the new list is what this returns.
     */
    suspend fun setChannelFavorite(
        context: Context,
        channel: IptvChannel,
        favorite: Boolean
    ): List<IptvChannel> {
        val normalizedChannel = channel.cleanForStorage() ?: return readFavoriteChannels(context)
        if (isAdultChannel(normalizedChannel)) return readFavoriteChannels(context)

        var updatedFavorites: List<IptvChannel> = emptyList()
        context.applicationContext.appDataStore.edit { preferences ->
            updatedFavorites = eu.zallerex.tvplayer.setChannelFavorite(preferences, favorite, normalizedChannel)
        }
        return updatedFavorites
    }

    /**
     * Reads the current favorite state with one snapshot and then writes the opposite state in a
     * separate transaction.
     */
    suspend fun toggleChannelFavorite(context: Context, channel: IptvChannel): List<IptvChannel> {
        val normalizedChannel = channel.cleanForStorage() ?: return readFavoriteChannels(context)
        val currentlyFavorite = isFavoriteChannel(context, normalizedChannel.channelId)
        return setChannelFavorite(context, normalizedChannel, !currentlyFavorite)
    }

    /**
     * Blank country keys or channel ids are ignored. Otherwise the trimmed channel and a
     * recent-channel entry are handed to one edit transaction.
     */
    suspend fun recordChannelOpened(
        context: Context,
        countryKey: String,
        channel: IptvChannel,
        channelListMode: String = CHANNEL_LIST_MODE_COUNTRY,
        watchedAtEpochMillis: Long = System.currentTimeMillis()
    ) {
        val normalizedCountryKey = countryKey.trim()
        val normalizedChannelId = channel.channelId.trim()
        val normalizedChannelListMode = normalizeChannelListMode(channelListMode)
        if (normalizedCountryKey.isEmpty() || normalizedChannelId.isEmpty()) return

        val normalizedChannel = channel.copy(
            channelId = normalizedChannelId,
            channelName = channel.channelName.trim(),
            land = channel.land.trim(),
            lang = channel.lang.trim(),
            group = channel.group.trim(),
            jufree = channel.jufree.trim(),
            logo = channel.logo.trim(),
            catchup = channel.catchup.trim(),
            catchupDays = channel.catchupDays.trim(),
            timeshift = channel.timeshift.trim(),
            state = channel.state.trim()
        )

        // Adult status is checked both for the country the channel was opened under and for the
        // channel's own land and group.
        val shouldSaveRecent =
            !isAdultCountryOrGroup(normalizedCountryKey) && !isAdultChannel(normalizedChannel)

        // The recent entry is always built; the negated flag passed below tells the package-level
        // function when it must not be kept.
        val recentChannel = IptvRecentChannel(
            country = normalizedCountryKey,
            group = normalizedChannel.group,
            channelName = normalizedChannel.channelName,
            channelId = normalizedChannel.channelId,
            channelListMode = normalizedChannelListMode,
            watchedAtEpochMillis = watchedAtEpochMillis
        )
        context.applicationContext.appDataStore.edit { preferences ->
            eu.zallerex.tvplayer.recordChannelOpened(
                preferences, !shouldSaveRecent, normalizedCountryKey, normalizedChannel, normalizedChannelListMode, recentChannel
            )
        }
    }

    /**
     * For playlist "p1" the prefix is "local:p1:". The trailing colon stops it from being a prefix
     * of ids under "p10".
     */
    suspend fun removeLocalPlaylistChannelReferences(context: Context, playlistId: String) {
        val normalizedPlaylistId = playlistId.trim()
        if (normalizedPlaylistId.isEmpty()) return

        val channelIdPrefix = "local:$normalizedPlaylistId:"
        context.applicationContext.appDataStore.edit { preferences ->
            eu.zallerex.tvplayer.removeLocalPlaylistChannelReferences(preferences, channelIdPrefix)
        }
    }

    /**
     * Runs its change as one edit transaction, so readers see either all of it or none of it.
     */
    suspend fun clearLocalSelectionAndHistory(context: Context) {
        context.applicationContext.appDataStore.edit { preferences ->
            eu.zallerex.tvplayer.clearLocalSelectionAndHistory(preferences)
        }
    }

    suspend fun clearLocalUserData(context: Context) {
        context.applicationContext.appDataStore.edit { preferences ->
            eu.zallerex.tvplayer.clearLocalUserData(preferences)
        }
    }

    /**
     * Only FAVORITES, in any case and with spaces trimmed, is kept. Null, empty or any other value
     * becomes COUNTRY.
     */
    private fun normalizeChannelListMode(value: String?): String {
        return if (value.orEmpty().trim().equals(CHANNEL_LIST_MODE_FAVORITES, ignoreCase = true)) {
            CHANNEL_LIST_MODE_FAVORITES
        } else {
            CHANNEL_LIST_MODE_COUNTRY
        }
    }

    /**
     * Takes the current value once; each call reads its own snapshot.
     */
    private suspend fun readPreferences(context: Context) =
        context.applicationContext.appDataStore.data.first()

    /**
     * Keys and values are trimmed, and empty keys are skipped. Non-string values are turned into
     * strings by optString. Invalid JSON gives an empty map. When two raw keys trim to the same
     * key, only one value survives.
     */
    private fun parseStringMap(json: String): Map<String, String> {
        val rawJson = json.trim()
        if (rawJson.isEmpty()) return emptyMap()

        return runCatching {
            val jsonObject = JSONObject(rawJson)
            buildMap {
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val rawKey = keys.next()
                    val key = rawKey.trim()
                    if (key.isNotEmpty()) {
                        put(key, jsonObject.optString(rawKey, "").trim())
                    }
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Writes all twelve fields as they are, without trimming; parseChannel reads the same keys
     * back.
     */
    internal fun channelToJson(channel: IptvChannel): JSONObject {
        return JSONObject()
            .put(JSON_CHANNEL_ID, channel.channelId)
            .put(JSON_CHANNEL_NAME, channel.channelName)
            .put(JSON_LAND, channel.land)
            .put(JSON_LANG, channel.lang)
            .put(JSON_GROUP, channel.group)
            .put(JSON_JUFREE, channel.jufree)
            .put(JSON_LOGO, channel.logo)
            .put(JSON_CATCHUP, channel.catchup)
            .put(JSON_CATCHUP_DAYS, channel.catchupDays)
            .put(JSON_TIMESHIFT, channel.timeshift)
            .put(JSON_STATE, channel.state)
            .put(JSON_EPG_CHANNEL_ID, channel.epgChannelId)
    }

    /**
     * Missing fields become empty strings. An object without a non-blank channel_id gives null, so
     * callers skip it.
     */
    internal fun parseChannel(jsonObject: JSONObject): IptvChannel? {
        val channelId = jsonObject.optString(JSON_CHANNEL_ID, "").trim()
        if (channelId.isEmpty()) return null

        return IptvChannel(
            channelId = channelId,
            channelName = jsonObject.optString(JSON_CHANNEL_NAME, "").trim(),
            land = jsonObject.optString(JSON_LAND, "").trim(),
            lang = jsonObject.optString(JSON_LANG, "").trim(),
            group = jsonObject.optString(JSON_GROUP, "").trim(),
            jufree = jsonObject.optString(JSON_JUFREE, "").trim(),
            logo = jsonObject.optString(JSON_LOGO, "").trim(),
            catchup = jsonObject.optString(JSON_CATCHUP, "").trim(),
            catchupDays = jsonObject.optString(JSON_CATCHUP_DAYS, "").trim(),
            timeshift = jsonObject.optString(JSON_TIMESHIFT, "").trim(),
            state = jsonObject.optString(JSON_STATE, "").trim(),
            epgChannelId = jsonObject.optString(JSON_EPG_CHANNEL_ID, "").trim()
        )
    }

    /**
     * Returns null for a blank id. Otherwise it returns a copy with the text fields trimmed;
     * epgChannelId is copied unchanged.
     */
    private fun IptvChannel.cleanForStorage(): IptvChannel? {
        val normalizedChannelId = channelId.trim()
        if (normalizedChannelId.isEmpty()) return null

        return copy(
            channelId = normalizedChannelId,
            channelName = channelName.trim(),
            land = land.trim(),
            lang = lang.trim(),
            group = group.trim(),
            jufree = jufree.trim(),
            logo = logo.trim(),
            catchup = catchup.trim(),
            catchupDays = catchupDays.trim(),
            timeshift = timeshift.trim(),
            state = state.trim()
        )
    }

    /**
     * Adult channels are dropped, and for a repeated id only the first occurrence in list order is
     * written.
     */
    internal fun favoriteChannelsToJson(favoriteChannels: List<IptvChannel>): JSONArray {
        val jsonArray = JSONArray()
        favoriteChannels
            .filterNot { isAdultChannel(it) }
            .distinctBy { it.channelId }
            .forEach { channel ->
            jsonArray.put(channelToJson(channel))
        }
        return jsonArray
    }

    /**
     * Entries that are not objects or have no id are skipped, and adult channels are removed
     * before deduplication. Invalid JSON yields an empty list.
     */
    internal fun parseFavoriteChannels(json: String): List<IptvChannel> {
        val rawJson = json.trim()
        if (rawJson.isEmpty()) return emptyList()

        return runCatching {
            val jsonArray = JSONArray(rawJson)
            buildList {
                for (index in 0 until jsonArray.length()) {
                    val channel = parseChannel(jsonArray.optJSONObject(index) ?: continue)
                    if (channel != null && !isAdultChannel(channel)) add(channel)
                }
            }.distinctBy { it.channelId }
        }.getOrDefault(emptyList())
    }

    /**
     * Adult entries are removed before the cap, so up to five non-adult entries are written in
     * list order. The mode is normalized on the way out.
     */
    internal fun recentChannelsToJson(recentChannels: List<IptvRecentChannel>): JSONArray {
        val jsonArray = JSONArray()
        recentChannels
            .filterNot { it.isAdultRecentChannel() }
            .take(MAX_RECENT_CHANNELS)
            .forEach { recentChannel ->
            jsonArray.put(
                JSONObject()
                    .put(JSON_COUNTRY, recentChannel.country)
                    .put(JSON_GROUP, recentChannel.group)
                    .put(JSON_CHANNEL_NAME, recentChannel.channelName)
                    .put(JSON_CHANNEL_ID, recentChannel.channelId)
                    .put(JSON_CHANNEL_LIST_MODE, normalizeChannelListMode(recentChannel.channelListMode))
                    .put(JSON_WATCHED_AT_EPOCH_MILLIS, recentChannel.watchedAtEpochMillis)
            )
        }
        return jsonArray
    }

    /**
     * Entries without an id are skipped, and a missing timestamp becomes 0. Deduplication keeps
     * the first entry per id before the five-entry cap.
     */
    internal fun parseRecentChannels(json: String): List<IptvRecentChannel> {
        val rawJson = json.trim()
        if (rawJson.isEmpty()) return emptyList()

        return runCatching {
            val jsonArray = JSONArray(rawJson)
            buildList {
                for (index in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.optJSONObject(index) ?: continue
                    val channelId = jsonObject.optString(JSON_CHANNEL_ID, "").trim()
                    if (channelId.isEmpty()) continue

                    val recentChannel = IptvRecentChannel(
                        country = jsonObject.optString(JSON_COUNTRY, "").trim(),
                        group = jsonObject.optString(JSON_GROUP, "").trim(),
                        channelName = jsonObject.optString(JSON_CHANNEL_NAME, "").trim(),
                        channelId = channelId,
                        channelListMode = normalizeChannelListMode(
                            jsonObject.optString(JSON_CHANNEL_LIST_MODE, CHANNEL_LIST_MODE_COUNTRY)
                        ),
                        watchedAtEpochMillis = jsonObject.optLong(JSON_WATCHED_AT_EPOCH_MILLIS, 0L)
                    )
                    if (!recentChannel.isAdultRecentChannel()) add(recentChannel)
                }
            }
                .distinctBy { it.channelId }
                .take(MAX_RECENT_CHANNELS)
        }.getOrDefault(emptyList())
    }

    /**
     * Uses the same adult test as channels, but on the recent entry's country and group.
     */
    internal fun IptvRecentChannel.isAdultRecentChannel(): Boolean {
        return isAdultCountryOrGroup(country) || isAdultCountryOrGroup(group)
    }

    /**
     * value is a lowercase two-letter code for FLAG, an uppercase label for TEXT, or "18+" for
     * ADULT.
     */
    data class CountryVisual(
        val type: CountryVisualType,
        val value: String
    )

    enum class CountryVisualType {
        FLAG,
        TEXT,
        ADULT
    }
}
