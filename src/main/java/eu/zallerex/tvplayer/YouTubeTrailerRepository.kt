/*
 * Finds YouTube trailer videos for a media article and returns them ranked best first.
 * searchTrailers derives a target language from the locale and checks a SharedPreferences cache
 * under a hashed key. On a miss it runs one search request, enriches the hits with a second videos
 * request, scores each candidate against the article's title, year and language, and drops weak
 * matches. The ranked list is then written back to the cache, which expires entries after thirty
 * days. HTTP error statuses and unparsable bodies become empty JSON objects, so those cases yield
 * empty lists rather than exceptions.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the application context, not the caller's context, so the repository can outlive a screen
 * without keeping it alive.
 */
class YouTubeTrailerRepository(context: Context) {

    private val applicationContext = context.applicationContext
    /**
     * Private preference file used only as a result cache; each value is a JSON object with an
     * updatedAt timestamp and an items array.
     */
    private val cachePreferences: SharedPreferences =
        applicationContext.getSharedPreferences(CACHE_PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * One client is shared by both requests; callTimeout caps the whole call at 30 seconds, on top
     * of the connect and read limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on the IO dispatcher because readJsonObject makes blocking execute calls.
     */
    suspend fun searchTrailers(
        article: MediathekPostDetail,
        locale: Locale
    ): List<YouTubeTrailerResult> = withContext(Dispatchers.IO) {

        // For example, a locale with language "de" yields "de"; a blank language falls back to
        // "de". normalizeLanguage also lowercases and turns underscores into hyphens before the
        // subtag is cut.
        val targetLanguage = normalizeLanguage(locale.language)
            .substringBefore('-')
            .ifBlank { "de" }

        val cacheKey = cacheKey(article, targetLanguage)

        // A cached empty list also counts as a hit, so an article with no matches is not searched
        // again until the entry expires.
        readCachedResults(cacheKey)?.let { cached ->
            return@withContext cached
        }

        val apiKey = applicationContext.getString(R.string.youtube_data_api_key).trim()

        // Returns without touching the cache, so a later build that has a key still performs the
        // search.
        if (apiKey.isBlank()) {
            return@withContext emptyList()
        }

        // Country such as "DE"; an empty country from a language-only locale is later left out of
        // the query.
        val regionCode = locale.country
            .trim()
            .uppercase(Locale.ROOT)

        val searchResults = searchVideos(
            article = article,
            language = targetLanguage,
            regionCode = regionCode,
            apiKey = apiKey
        )

        // Caches the empty outcome before skipping the details request.
        if (searchResults.isEmpty()) {
            writeCachedResults(cacheKey, emptyList())
            return@withContext emptyList()
        }

        // Keyed by id so each search hit can find its detail record; ids missing from the details
        // response keep their search data.
        val detailsById = loadVideoDetails(
            videoIds = searchResults.map { it.videoId },
            apiKey = apiKey
        ).associateBy { it.videoId }

        // Detail data overrides the search snippet; id and thumbnail stay from the search result.
        val results = searchResults
            .mapNotNull { searchResult ->
                val detail = detailsById[searchResult.videoId]

                val candidate = if (detail != null) {
                    searchResult.copy(
                        title = detail.title.ifBlank { searchResult.title },
                        description = detail.description.ifBlank { searchResult.description },
                        channelTitle = detail.channelTitle.ifBlank { searchResult.channelTitle },
                        defaultLanguage = detail.defaultLanguage,
                        defaultAudioLanguage = detail.defaultAudioLanguage
                    )
                } else {
                    searchResult
                }

                val score = scoreCandidate(
                    article = article,
                    candidate = candidate,
                    targetLanguage = targetLanguage
                )

                // Candidates rejected with Int.MIN_VALUE also fall below the threshold here.
                // Survivors are sorted by score descending, ties broken by lowercased title, then
                // deduplicated by id and capped at MAX_VISIBLE_RESULTS.
                if (score < MINIMUM_ACCEPTED_SCORE) null else ScoredVideoCandidate(candidate, score)
            }
            .sortedWith(
                compareByDescending<ScoredVideoCandidate> { it.score }
                    .thenBy { it.candidate.title.lowercase(Locale.ROOT) }
            )
            .map { scored ->
                YouTubeTrailerResult(
                    videoId = scored.candidate.videoId,
                    title = scored.candidate.title,
                    language = targetLanguage,
                    channelTitle = scored.candidate.channelTitle,
                    thumbnailUrl = scored.candidate.thumbnailUrl
                )
            }
            .distinctBy { it.videoId }
            .take(MAX_VISIBLE_RESULTS)

        // Written even when every candidate was filtered out, so that outcome is cached too.
        writeCachedResults(cacheKey, results)

        results
    }

    /**
     * Highest-scoring result, or null when none passed the threshold.
     */
    suspend fun findBestTrailer(
        article: MediathekPostDetail,
        locale: Locale
    ): YouTubeTrailerResult? = searchTrailers(article, locale).firstOrNull()

    /**
     * Calls the search endpoint and maps each usable item to a VideoCandidate with id, snippet
     * text and thumbnail, but no language fields.
     */
    private fun searchVideos(
        article: MediathekPostDetail,
        language: String,
        regionCode: String,
        apiKey: String
    ): List<VideoCandidate> {
        val url = YOUTUBE_SEARCH_URL.toHttpUrl().newBuilder()
            .addQueryParameter("part", "snippet")
            .addQueryParameter("type", "video")
            .addQueryParameter("maxResults", SEARCH_RESULT_LIMIT.toString())
            .addQueryParameter("q", buildSearchQuery(article, language))
            .addQueryParameter("relevanceLanguage", language)
            .addQueryParameter("videoEmbeddable", "true")
            .addQueryParameter("safeSearch", "moderate")
            .addQueryParameter("key", apiKey)
            .apply {
                // Only a two-letter country is sent; anything else is omitted rather than sent as
                // an invalid region.
                if (regionCode.length == 2) {
                    addQueryParameter("regionCode", regionCode)
                }
            }
            .build()

        val root = readJsonObject(url.toString())
        // A missing items array, including the empty object readJsonObject returns on failure,
        // yields no candidates.
        val items = root.optJSONArray("items") ?: return emptyList()

        return buildList {
            for (index in 0 until items.length()) {
                val itemObject = items.optJSONObject(index) ?: continue

                val videoId = itemObject
                    .optJSONObject("id")
                    ?.optString("videoId", "")
                    .orEmpty()
                    .trim()

                val snippet = itemObject.optJSONObject("snippet")

                // Search items carry the id nested under id.videoId; items without it or without a
                // snippet are skipped.
                if (snippet == null || videoId.isBlank()) {
                    continue
                }

                // Prefer the high thumbnail, then medium, then default.
                val thumbnails = snippet.optJSONObject("thumbnails")
                val thumbnailUrl = thumbnails
                    ?.optJSONObject("high")
                    ?.optString("url", "")
                    .orEmpty()
                    .ifBlank {
                        thumbnails?.optJSONObject("medium")
                            ?.optString("url", "")
                            .orEmpty()
                    }
                    .ifBlank {
                        thumbnails?.optJSONObject("default")
                            ?.optString("url", "")
                            .orEmpty()
                    }

                // The thumbnail is empty when none of the three sizes has a URL.
                add(
                    VideoCandidate(
                        videoId = videoId,
                        title = decodeYouTubeText(snippet.optString("title", "")),
                        description = decodeYouTubeText(snippet.optString("description", "")),
                        channelTitle = decodeYouTubeText(snippet.optString("channelTitle", "")),
                        thumbnailUrl = thumbnailUrl.trim()
                    )
                )
            }
        }
    }

    /**
     * Fetches snippets for all ids in a single request with a comma-joined id parameter; ids are
     * trimmed, blanks removed and duplicates collapsed first.
     */
    private fun loadVideoDetails(
        videoIds: List<String>,
        apiKey: String
    ): List<VideoCandidate> {
        val cleanedVideoIds = videoIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        if (cleanedVideoIds.isEmpty()) {
            return emptyList()
        }

        val url = YOUTUBE_VIDEOS_URL.toHttpUrl().newBuilder()
            .addQueryParameter("part", "snippet")
            .addQueryParameter("id", cleanedVideoIds.joinToString(","))
            .addQueryParameter("key", apiKey)
            .build()

        val root = readJsonObject(url.toString())
        val items = root.optJSONArray("items") ?: return emptyList()

        return buildList {
            for (index in 0 until items.length()) {
                val itemObject = items.optJSONObject(index) ?: continue
                // In this endpoint the id is a plain string field, unlike the nested object in
                // search results.
                val videoId = itemObject.optString("id", "").trim()
                val snippet = itemObject.optJSONObject("snippet")

                if (snippet == null || videoId.isBlank()) {
                    continue
                }

                add(
                    VideoCandidate(
                        videoId = videoId,
                        title = decodeYouTubeText(snippet.optString("title", "")),
                        description = decodeYouTubeText(snippet.optString("description", "")),
                        channelTitle = decodeYouTubeText(snippet.optString("channelTitle", "")),
                        defaultLanguage = normalizeLanguage(snippet.optString("defaultLanguage", "")),
                        defaultAudioLanguage = normalizeLanguage(
                            snippet.optString("defaultAudioLanguage", "")
                        )
                    )
                )
            }
        }
    }

    /**
     * Returns Int.MIN_VALUE to reject; otherwise title score plus bonuses. Example: requested
     * "dune part two", video "Dune: Part Two | Official Trailer" gives 76 for containment, +28
     * trailer, +14 official, +10 if the year appears, +46 for a matching declared audio language,
     * totalling 174.
     */
    private fun scoreCandidate(
        article: MediathekPostDetail,
        candidate: VideoCandidate,
        targetLanguage: String
    ): Int {
        val normalizedVideoTitle = normalizeText(candidate.title)
        // Each rejection returns immediately, so Int.MIN_VALUE is never added to and cannot
        // overflow.
        if (normalizedVideoTitle.isBlank()) return Int.MIN_VALUE

        // The original title is preferred because that is also what buildSearchQuery searched for;
        // the localized title is only the fallback.
        val normalizedOriginalTitle = normalizeText(
            article.originalTitle
                .trim()
                .ifBlank { article.title.trim() }
        )
        if (normalizedOriginalTitle.isBlank()) return Int.MIN_VALUE

        val titleScore = strictOriginalTitleScore(
            normalizedOriginalTitle,
            normalizedVideoTitle
        )
        if (titleScore < 0) return Int.MIN_VALUE
        // Rejection checks run on the raw text lowercased, so "Official Trailer Reaction" is
        // rejected even though its title matched. "movies 202" matches text such as "movies 2024".
        if (containsRejectedMarker(candidate.title) ||
            containsRejectedMarker(candidate.description)) {
            return Int.MIN_VALUE
        }
        var score = titleScore
        // Only the title is checked for the trailer word, and the word used depends on the target
        // language.
        if (containsTrailerMarker(candidate.title, targetLanguage)) {
            score += 28
        }

        if (containsOfficialMarker(candidate.title) || containsOfficialMarker(candidate.channelTitle)) {
            score += 14
        }

        // Plain substring check on the raw title and description; a year of zero or below adds
        // nothing.
        val year = article.year
        if (year > 0) {
            val yearText = year.toString()
            if (candidate.title.contains(yearText) || candidate.description.contains(yearText)) {
                score += 10
            }
        }

        // Audio language takes precedence over the general default language.
        val detectedAudioLanguage = candidate.defaultAudioLanguage.ifBlank {
            candidate.defaultLanguage
        }

        // A declared language decides the language score outright; the text heuristic is used only
        // when neither field is set. Example: a 58 title score with a mismatched declared language
        // gives 46 and is dropped.
        if (detectedAudioLanguage.isNotBlank()) {
            score += if (languageMatches(detectedAudioLanguage, targetLanguage)) 46 else -12
        } else {
            score += preferredLanguageTextScore(candidate, targetLanguage)
        }

        return score
    }

    /**
     * Both inputs are already normalized. Exact match scores 80 and substring containment 76.
     * Otherwise word sets are compared: titles of up to three words need every word, longer ones
     * need 75 percent. Example: four words with three found gives coverage 0.75 and 58 + 12 = 70;
     * all words found in a different order gives 74.
     */
    private fun strictOriginalTitleScore(
        requestedTitle: String,
        videoTitle: String
    ): Int {
        if (requestedTitle == videoTitle) {
            return 80
        }

        if (videoTitle.contains(requestedTitle)) {
            return 76
        }

        // Splitting on a single space is enough because normalizeText has already collapsed every
        // separator to one space.
        val requestedWords = requestedTitle
            .split(*charArrayOf(' '))
            .filter { it.length >= 2 }
            .toSet()

        val videoWords = videoTitle
            .split(*charArrayOf(' '))
            .filter { it.length >= 2 }
            .toSet()

        // A title made only of one-character words has no comparable words and is rejected.
        if (requestedWords.isEmpty()) {
            return -1
        }

        val overlap = requestedWords
            .intersect(videoWords)
            .size
            .toDouble()

        val coverage = overlap / requestedWords.size.toDouble()

        val minimumCoverage = if (requestedWords.size <= 3) {
            1.0
        } else {
            0.75
        }

        if (coverage < minimumCoverage) {
            return -1
        }

        return (58 + (coverage * 16).toInt())
    }

    /**
     * Used only when the video declares no language; within each branch the first matching
     * condition wins, so the order of checks decides the score.
     */
    private fun preferredLanguageTextScore(
        candidate: VideoCandidate,
        targetLanguage: String
    ): Int {
        // Markers are matched against title and description together, lowercased.
        val combined = "${candidate.title} ${candidate.description}".lowercase(Locale.ROOT)

        return when (targetLanguage.substringBefore('-')) {
            "de" -> when {
                GERMAN_LANGUAGE_MARKERS.any { marker -> combined.contains(marker) } -> 42
                RUSSIAN_LANGUAGE_MARKERS.any { marker -> combined.contains(marker) } -> -10
                else -> 0
            }

            "ru" -> when {
                RUSSIAN_LANGUAGE_MARKERS.any { marker -> combined.contains(marker) } -> 44
                // For Russian, any Cyrillic character counts as strongly as an explicit marker.
                CYRILLIC_REGEX.containsMatchIn(combined) -> 44
                GERMAN_LANGUAGE_MARKERS.any { marker -> combined.contains(marker) } -> -10
                else -> 0
            }

            "en" -> when {
                // English marker words include "official trailer", and an unmarked English target
                // still gets 18, since unlabeled trailers are treated as likely English.
                ENGLISH_LANGUAGE_MARKERS.any { marker -> combined.contains(marker) } -> 38
                GERMAN_LANGUAGE_MARKERS.any { marker -> combined.contains(marker) } -> -10
                RUSSIAN_LANGUAGE_MARKERS.any { marker -> combined.contains(marker) } -> -10
                else -> 18
            }

            else -> 0
        }
    }

    /**
     * Example: original title "Dune", year 2021, language "de" gives "Dune 2021 offizieller
     * Trailer Deutsch"; blank parts are dropped so no double spaces appear.
     */
    private fun buildSearchQuery(
        article: MediathekPostDetail,
        language: String
    ): String {
        val title = article.originalTitle
            .trim()
            .ifBlank { article.title.trim() }

        val yearText = article.year
            .takeIf { it > 0 }
            ?.toString()
            .orEmpty()

        val suffix = trailerSearchSuffix(language)

        return listOf(title, yearText, suffix)
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

    private fun trailerSearchSuffix(language: String): String {
        return when (language) {
            "de" -> "offizieller Trailer Deutsch"
            "ru" -> "официальный трейлер на русском"
            "en" -> "official trailer English"
            else -> "official trailer"
        }
    }

    /**
     * Only "ru" uses the Cyrillic word; every other language, including unknown ones, looks for
     * "trailer".
     */
    private fun containsTrailerMarker(
        value: String,
        language: String
    ): Boolean {
        val text = value.lowercase(Locale.ROOT)

        return if (language == "ru") {
            text.contains("трейлер")
        } else {
            text.contains("trailer")
        }
    }

    /**
     * Substring match on lowercased text; the marker lists are all lowercase so they can match.
     */
    private fun containsOfficialMarker(value: String): Boolean {
        val text = value.lowercase(Locale.ROOT)

        return OFFICIAL_MARKERS.any { marker ->
            text.contains(marker)
        }
    }

    private fun containsRejectedMarker(value: String): Boolean {
        val text = value.lowercase(Locale.ROOT)

        return REJECTED_MARKERS.any { marker ->
            text.contains(marker)
        }
    }

    /**
     * Compares primary subtags after normalizing both sides, so "en-US" and "en" match.
     */
    private fun languageMatches(
        declaredLanguage: String,
        targetLanguage: String
    ): Boolean {
        return normalizeLanguage(declaredLanguage).substringBefore('-') ==
            normalizeLanguage(targetLanguage).substringBefore('-')
    }

    /**
     * Blocking GET. A non-2xx status, empty body or malformed JSON all yield an empty JSONObject.
     * Transport failures thrown by execute are not caught here. The use block closes the response
     * on every return path.
     */
    private fun readJsonObject(url: String): JSONObject {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return JSONObject()
            }

            val rawJson = response.body?.string().orEmpty()

            if (rawJson.isBlank()) {
                return JSONObject()
            }

            return runCatching {
                JSONObject(rawJson)
            }.getOrElse {
                JSONObject()
            }
        }
    }

    /**
     * Null means a miss (absent, blank, unparsable or expired entry); an empty list means a cached
     * empty result.
     */
    private fun readCachedResults(cacheKey: String): List<YouTubeTrailerResult>? {
        val cachedJson = cachePreferences
            .getString(cacheKey, null)
            ?.trim()
            .orEmpty()

        if (cachedJson.isBlank()) return null

        val root = runCatching {
            JSONObject(cachedJson)
        }.getOrNull() ?: return null

        val updatedAt = root.optLong("updatedAt", 0L)
        val cacheAge = System.currentTimeMillis() - updatedAt

        // A missing timestamp or an entry older than the maximum age is removed so it is not
        // parsed again.
        if (updatedAt <= 0L || cacheAge > CACHE_MAX_AGE_MILLIS) {
            cachePreferences.edit().remove(cacheKey).apply()
            return null
        }

        // An entry with no items array is treated as a cached empty result, not a miss.
        val items = root.optJSONArray("items") ?: return emptyList()

        return buildList {
            for (index in 0 until items.length()) {
                val resultObject = items.optJSONObject(index) ?: continue

                val videoId = resultObject.optString("videoId", "").trim()

                if (videoId.isBlank()) continue

                // Stored items without a video id are skipped; the other fields default to empty
                // strings.
                add(
                    YouTubeTrailerResult(
                        videoId = videoId,
                        title = resultObject.optString("title", "").trim(),
                        language = resultObject.optString("language", "").trim(),
                        channelTitle = resultObject.optString("channelTitle", "").trim(),
                        thumbnailUrl = resultObject.optString("thumbnailUrl", "").trim()
                    )
                )
            }
        }
    }

    /**
     * Overwrites the entry with the current time as updatedAt; apply writes asynchronously without
     * blocking the IO thread.
     */
    private fun writeCachedResults(
        cacheKey: String,
        results: List<YouTubeTrailerResult>
    ) {
        val items = JSONArray()

        for (result in results) {
            items.put(
                JSONObject()
                    .put("videoId", result.videoId)
                    .put("title", result.title)
                    .put("language", result.language)
                    .put("channelTitle", result.channelTitle)
                    .put("thumbnailUrl", result.thumbnailUrl)
            )
        }

        val rootObject = JSONObject()
            .put("updatedAt", System.currentTimeMillis())
            .put("items", items)

        cachePreferences
            .edit()
            .putString(cacheKey, rootObject.toString())
            .apply()
    }

    // Preference key derived from a SHA-256 hash of the article fields and language.
    private fun cacheKey(
        article: MediathekPostDetail,
        language: String
    ): String {
        // The schema version is part of the hashed text, so changing it moves every lookup to new
        // keys; any change to id, either title, year or language also gives a new key.
        val rawKey = buildString {
            append(CACHE_SCHEMA_VERSION.toString())
            append('|')
            append(article.id)
            append('|')
            append(article.title.trim())
            append('|')
            append(article.originalTitle.trim())
            append('|')
            append(article.year)
            append('|')
            append(language)
        }

        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(rawKey.toByteArray(Charsets.UTF_8))

        // Lowercase hex of the 32-byte digest, 64 characters after the prefix.
        return CACHE_KEY_PREFIX + digest.joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Example: "Spider-Man: No Way Home" becomes "spider man no way home"; punctuation turns into
     * spaces so word splitting and containment work.
     */
    private fun normalizeText(value: String): String {
        return value
            .lowercase(Locale.ROOT)
            .replace(NON_ALPHANUMERIC_REGEX, " ")
            .replace(WHITESPACE_REGEX, " ")
            .trim()
    }

    private fun normalizeLanguage(value: String): String {
        return value
            .trim()
            .replace('_', '-')
            .lowercase(Locale.ROOT)
    }

    /**
     * Only these five HTML entities are replaced in API text; others stay as written.
     */
    private fun decodeYouTubeText(value: String): String {
        return value
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .trim()
    }

    private data class ScoredVideoCandidate(
        val candidate: VideoCandidate,
        val score: Int
    )

    /**
     * Search results fill the thumbnail; detail records fill the language fields; each path leaves
     * the other's fields at their empty defaults.
     */
    private data class VideoCandidate(
        val videoId: String,
        val title: String,
        val description: String,
        val channelTitle: String,
        val thumbnailUrl: String = "",
        val defaultLanguage: String = "",
        val defaultAudioLanguage: String = ""
    )

    private companion object {
        const val CACHE_PREFERENCES_NAME = "youtube_trailer_cache"

        const val CACHE_KEY_PREFIX = "youtube_trailer_v4_"

        const val CACHE_SCHEMA_VERSION = 4

        /**
         * Thirty days, 2,592,000,000 milliseconds.
         */
        const val CACHE_MAX_AGE_MILLIS: Long =
            30L * 24L * 60L * 60L * 1000L

        /**
         * Equals the lowest title score a non-rejected candidate can get, so a weak title match
         * with no bonuses passes unless a language penalty lowers it.
         */
        const val MINIMUM_ACCEPTED_SCORE = 58

        /**
         * Number of search hits requested, which also bounds the ids sent in the details request.
         */
        const val SEARCH_RESULT_LIMIT = 10

        const val MAX_VISIBLE_RESULTS = 10

        /**
         * A getter, so the system property is read on every access and the API base can be
         * redirected at runtime.
         */
        val YOUTUBE_SEARCH_URL: String get() =
            System.getProperty("zallerex.youtube_api_base", "https://www.googleapis.com") + "/youtube/v3/search"

        val YOUTUBE_VIDEOS_URL: String get() =
            System.getProperty("zallerex.youtube_api_base", "https://www.googleapis.com") + "/youtube/v3/videos"

        const val USER_AGENT =
            "ZalleRex-TVPlayer/1.0"

        /**
         * Letters and decimal digits in any script are kept, so Cyrillic and accented titles
         * survive normalization.
         */
        val NON_ALPHANUMERIC_REGEX =
            Regex("[^\\p{L}\\p{Nd}]+")

        val WHITESPACE_REGEX =
            Regex("\\s+")

        /**
         * Cyrillic Unicode block.
         */
        val CYRILLIC_REGEX =
            Regex("[\\u0400-\\u04FF]")

        val OFFICIAL_MARKERS = listOf(
            "official",
            "offiziell",
            "offizieller",
            "официальный",
            "официальный трейлер"
        )

        /**
         * Phrases marking reactions, reviews, fan-made or compilation videos; any match rejects
         * the candidate outright.
         */
        val REJECTED_MARKERS = listOf(
            "reaction",
            "review",
            "breakdown",
            "fan trailer",
            "concept trailer",
            "fake trailer",
            "trailer reaction",
            "trailer compilation",
            "trailers compilation",
            "movie compilation",
            "best trailers",
            "new trailers",
            "new movie trailers",
            "upcoming movies",
            "upcoming movie",
            "upcoming trailers",
            "blockbuster movies",
            "blockbuster trailers",
            "movies 202",
            "trailers 202",
            "реакция",
            "обзор",
            "фан трейлер",
            "концепт трейлер",
            "подборка трейлеров",
            "новые трейлеры",
            "новинки кино"
        )

        val GERMAN_LANGUAGE_MARKERS = listOf(
            "deutsch",
            "german",
            "deutsche version",
            "deutscher trailer"
        )

        val ENGLISH_LANGUAGE_MARKERS = listOf(
            "english",
            "official trailer",
            "original trailer"
        )

        /**
         * The English word "russian" is included so English-language descriptions of Russian
         * versions also count.
         */
        val RUSSIAN_LANGUAGE_MARKERS = listOf(
            "русский",
            "на русском",
            "русская озвучка",
            "дубляж",
            "russian"
        )
    }
}
