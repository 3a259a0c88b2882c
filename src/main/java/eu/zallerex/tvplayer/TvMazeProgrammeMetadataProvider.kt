/*
 * Looks up show metadata for a programme title on the TVmaze API and returns it only when the
 * title match is confident enough. lookup cleans the title, searches, and picks the best-scoring
 * show through selectBestCandidate and titleConfidence. The show's alternative names can then
 * raise that score before it is checked against the threshold. Only an accepted show has its
 * images fetched and its text, artwork, genres and year assembled. Every HTTP call goes through
 * readJsonArray on the shared client: alias and image failures fall back to empty arrays, while a
 * failing search propagates its exception to the caller.
 */
package eu.zallerex.tvplayer

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * TVmaze-Client.
 *
 * Die Suche verwendet ausschließlich den bereinigten Programmtitel. Resultate unterhalb der
 * Sicherheitsschwelle erzeugen keine Metadaten.
 */
class TvMazeProgrammeMetadataProvider : ProgrammeMetadataProvider {
    override val providerId: ProgrammeMetadataProviderId = ProgrammeMetadataProviderId.TVMAZE

    /**
     * One client is reused for every request of this provider; the call timeout caps a whole
     * request, body reading included, at 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on the IO dispatcher because readJsonArray blocks. Returns null for a too-short cleaned
     * title, no usable candidate, a non-positive show id, or confidence below MINIMUM_CONFIDENCE.
     */
    override suspend fun lookup(request: ProgrammeMetadataLookupRequest): ProgrammeMetadata? = withContext(Dispatchers.IO) {
        val cleanTitle = cleanProgrammeTitle(request.title)
        // A title that cleans down to one character, such as "X", is never searched.
        if (cleanTitle.length < MINIMUM_QUERY_LENGTH) return@withContext null

        val url = "$API_BASE/search/shows".toHttpUrl().newBuilder()
            .addQueryParameter("q", cleanTitle)
            .build()
        val response = readJsonArray(url.toString())
        // selectBestCandidate yields null only when no search entry carries a show with a nonblank
        // name.
        val result = selectBestCandidate(cleanTitle, response) ?: return@withContext null

        val showId = result.show.optLong("id", 0L)
        // optLong gives 0 for a missing id, so such shows are dropped here.
        if (showId <= 0L) return@withContext null

        // Alternative names can only raise the score; a failed request counts as having no aliases
        // and contributes 0.
        val aliases = runCatching { readJsonArray("$API_BASE/shows/$showId/akas") }
            .getOrDefault(JSONArray())
        val aliasConfidence = confidenceFromAliases(cleanTitle, aliases)
        // For example, a search score of 28 and an alias score of 100 give 100, which passes.
        val finalConfidence = max(result.confidence, aliasConfidence)
        if (finalConfidence < MINIMUM_CONFIDENCE) return@withContext null

        // A failed image request leaves only the show's own image as artwork.
        val showImages = runCatching { readJsonArray("$API_BASE/shows/$showId/images") }
            .getOrDefault(JSONArray())
        val show = result.show
        val title = show.optString("name", "").trim()
        val description = htmlToPlainText(show.optString("summary", ""))
        // TVmaze names the language ("English"); the texts are keyed by its ISO code ("en").
        val languageName = show.optString("language", request.titleLanguage).trim()
        // Searches for an ISO language code whose English display name equals the provider's
        // language name. If none matches, the raw name itself is normalized, and a blank result
        // falls back to the request's language.
        val language = normalizeMetadataLanguage(Locale.getISOLanguages().firstOrNull {
            Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH).equals(languageName, ignoreCase = true)
        } ?: languageName)
            .ifBlank { normalizeMetadataLanguage(request.titleLanguage) }
            .ifBlank { "" }
        val artwork = parseArtwork(show, showImages)
        // A single-entry map keyed by the resolved language; a blank provider title or summary
        // falls back to the request's own value.
        val texts = mapOf(
            language to ProgrammeMetadataText(
                language = language,
                title = title.ifBlank { request.title },
                description = description.ifBlank { request.description },
                language,
                translated = false,
            ),
        )

        ProgrammeMetadata(
            cacheKey = request.cacheKey,
            provider = providerId,
            providerId = showId.toString(),
            localizedTexts = texts,
            artwork = artwork,
            genres = show.optJSONArray("genres").toStringList(),
            emptyList(),
            year = show.optString("premiered", "").take(4).toIntOrNull(),
            confidence = finalConfidence.coerceIn(0, 100),
        )
    }

    /**
     * Because ties use a strict comparison, the first entry with the top score wins. Entries
     * without an object, a show or a name are skipped.
     */
    private fun selectBestCandidate(requestedTitle: String, results: JSONArray): Candidate? {
        var best: Candidate? = null
        for (index in 0 until results.length()) {
            val item = results.optJSONObject(index) ?: continue
            val show = item.optJSONObject("show") ?: continue
            val candidateTitle = show.optString("name", "").trim()
            if (candidateTitle.isBlank()) continue
            val confidence = titleConfidence(requestedTitle, candidateTitle)
            if (best == null || confidence > best.confidence) best = Candidate(show, confidence)
        }
        return best
    }

    private fun confidenceFromAliases(requestedTitle: String, aliases: JSONArray): Int {
        var best = 0
        for (index in 0 until aliases.length()) {
            val alias = aliases.optJSONObject(index)?.optString("name", "").orEmpty()
            if (alias.isNotBlank()) best = max(best, titleConfidence(requestedTitle, alias))
        }
        return best
    }

    /**
     * Both titles are normalized first. Identical keys score 100, and a key that is a prefix of
     * the other scores 88. Otherwise the score is token overlap divided by token union, scaled to
     * 85. For example, "the office" against "office us" shares 1 of 3 tokens, giving 28. A
     * token-only match therefore reaches the threshold of 80 only when both token sets are equal,
     * scoring 85.
     */
    private fun titleConfidence(requested: String, candidate: String): Int {
        val requestedKey = normalizeTitleForMatching(requested)
        val candidateKey = normalizeTitleForMatching(candidate)
        if (requestedKey.isBlank() || candidateKey.isBlank()) return 0
        if (requestedKey == candidateKey) return 100
        if (requestedKey.startsWith(candidateKey) || candidateKey.startsWith(requestedKey)) return 88

        val requestedTokens = requestedKey.split(*charArrayOf(' ')).filter { it.isNotBlank() }.toSet()
        val candidateTokens = candidateKey.split(*charArrayOf(' ')).filter { it.isNotBlank() }.toSet()
        if (requestedTokens.isEmpty() || candidateTokens.isEmpty()) return 0
        val intersection = requestedTokens.intersect(candidateTokens).size.toDouble()
        val union = requestedTokens.union(candidateTokens).size.toDouble()
        val jaccard = if (union <= 0.0) 0.0 else intersection / union
        return (jaccard * 85.0).toInt()
    }

    /**
     * The show's main image comes first as a poster, followed by the gallery images in order. The
     * seen set drops repeated URLs, so the first type recorded for a URL is kept.
     */
    private fun parseArtwork(show: JSONObject, images: JSONArray): List<ProgrammeMetadataArtwork> {
        val result = mutableListOf<ProgrammeMetadataArtwork>()
        val seen = LinkedHashSet<String>()

        fun add(url: String, type: ProgrammeMetadataArtwork.Type) {
            val clean = url.trim()
            if (clean.isBlank() || !seen.add(clean)) return
            result.add(ProgrammeMetadataArtwork(url = clean, type = type, provider = providerId))
        }

        val imageObject = show.optJSONObject("image")
        add(imageObject?.optString("original", "").orEmpty(), ProgrammeMetadataArtwork.Type.POSTER)

        for (index in 0 until images.length()) {
            val image = images.optJSONObject(index) ?: continue
            val resolutions = image.optJSONObject("resolutions")
            // Prefers the original resolution and falls back to medium; when both are missing, add
            // ignores the blank URL.
            val originalUrl = resolutions
                ?.optJSONObject("original")
                ?.optString("url", "")
                .orEmpty()
                .ifBlank { resolutions?.optJSONObject("medium")?.optString("url", "").orEmpty() }
            val type = when (image.optString("type", "").lowercase()) {
                "background" -> ProgrammeMetadataArtwork.Type.BACKDROP
                "poster" -> ProgrammeMetadataArtwork.Type.POSTER
                else -> ProgrammeMetadataArtwork.Type.OTHER
            }
            add(originalUrl, type)
        }
        return result
    }

    /**
     * Throws IOException for HTTP 429, any other unsuccessful status, or a missing body. The
     * JSONArray constructor throws JSONException when the body is not an array.
     */
    private fun readJsonArray(url: String): JSONArray {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 429) throw IOException("TVmaze-Anfragelimit wurde erreicht.")
            if (!response.isSuccessful) throw IOException("TVmaze antwortete mit HTTP ${response.code}.")
            val body = response.body?.string() ?: throw IOException("TVmaze lieferte keine Antwortdaten.")
            return JSONArray(body)
        }
    }

    /**
     * Drops a season or episode marker and everything after it, then a trailing year, then
     * collapses whitespace and trims separator characters. For example, "Dark Staffel 2 Folge 3"
     * becomes "Dark", and "Sherlock (2010)" becomes "Sherlock".
     */
    private fun cleanProgrammeTitle(title: String): String = title
        .replace(SEASON_EPISODE_SUFFIX, " ")
        .replace(YEAR_SUFFIX, " ")
        .replace(WHITESPACE, " ")
        .trim(*charArrayOf(' ', '-', '–', ':', ',', '.', '|'))

    /**
     * Any run of non-letter, non-digit characters becomes one space, so "Grey's Anatomy!" becomes
     * "grey s anatomy".
     */
    private fun normalizeTitleForMatching(title: String): String = title
        .lowercase()
        .replace(NON_ALPHANUMERIC, " ")
        .replace(WHITESPACE, " ")
        .trim()

    /**
     * Line breaks are converted to newlines before the other tags are stripped, so paragraph
     * breaks marked with br survive.
     */
    private fun htmlToPlainText(value: String): String = value
        .replace(HTML_BREAK, "\n")
        .replace(HTML_TAG, "")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .trim()

    /**
     * A null array gives an empty list, and blank entries are dropped.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index -> optString(index, "").trim().takeIf { it.isNotBlank() } }
    }

    private data class Candidate(val show: JSONObject, val confidence: Int)

    private companion object {
        /**
         * Read on every access, so setting the system property redirects all requests; the default
         * is the public API.
         */
        val API_BASE: String get() = System.getProperty("zallerex.tvmaze_api_base", "https://api.tvmaze.com")
        const val USER_AGENT = "Zallerex-TVPlayer/1.0"
        const val MINIMUM_QUERY_LENGTH = 2
        /**
         * On the 0–100 scale, exact matches (100) and prefix matches (88) always pass.
         */
        const val MINIMUM_CONFIDENCE = 80

        val SEASON_EPISODE_SUFFIX = Regex(
            """(?iu)(?:\b(?:season|staffel|сезон|saison)\s*\d+.*$|\b(?:episode|folge|серия|эпизод)\s*\d+.*$|\bs\d{1,2}e\d{1,3}.*$)""",
        )
        val YEAR_SUFFIX = Regex("""\s*[(\[]?\b(?:19|20)\d{2}[)\]]?\s*$""")
        val NON_ALPHANUMERIC = Regex("""[^\p{L}\p{N}]+""")
        val WHITESPACE = Regex("""\s+""")
        val HTML_BREAK = Regex("""(?i)<br\s*/?>""")
        val HTML_TAG = Regex("""<[^>]+>""")
    }
}
