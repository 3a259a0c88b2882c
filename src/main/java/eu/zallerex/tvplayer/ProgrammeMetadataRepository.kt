/*
 * Resolves display metadata for an EPG programme. It reads a persistent cache first, then asks
 * each provider in list order, and falls back to a record built from the EPG entry itself. The
 * chosen record gets the EPG text added if that language is missing, is optionally translated into
 * the requested language, and is written back to the cache. Cache entries are keyed by a SHA-256
 * hash of channel, start, stop and title, so one airing maps to one entry. Provider failures are
 * logged and translation failures dropped, but cancellation is always rethrown.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

/**
 * Orchestriert Cache, Provider und optionale Übersetzung für Sendungstexte.
 *
 * Der Cache wird vor jeder Providerabfrage gelesen. Eine Übersetzung wird nur aufgerufen, wenn die
 * Zielsprache tatsächlich fehlt und ein Übersetzer vorhanden ist.
 */
class ProgrammeMetadataRepository(
    context: Context,
    private val providers: List<ProgrammeMetadataProvider> = listOf(TvMazeProgrammeMetadataProvider()),
    private val translator: ProgrammeMetadataTranslator? =
        System.getProperty("zallerex.libretranslate_url")?.takeIf { it.isNotBlank() }?.let(::LibreTranslateProgrammeTranslator)
) {
    // Only the application context is kept, not the Context passed to the constructor.
    private val cache = ProgrammeMetadataCache(context.applicationContext)

    suspend fun resolve(
        programme: EpgProgramme,
        channelId: String,
        targetLanguage: String
    ): ProgrammeMetadata {
        val cacheKey = programmeCacheKey(programme, channelId)
        val language = normalizeMetadataLanguage(targetLanguage)

        // A cache hit returns early, so no provider is queried. The entry is rewritten only when
        // ensureTargetLanguage hands back a different instance, because that method returns the
        // same object whenever it adds nothing.
        cache.read(cacheKey)?.let { cached ->
            // Neu hinzugefügte Übersetzungsbackends sollen auch bereits gecachte Sendungen einmalig
            // übersetzen dürfen.
            return ensureTargetLanguage(cached, language).also { enriched ->
                if (enriched !== cached) cache.write(enriched)
            }
        }

        val request = ProgrammeMetadataLookupRequest(
            cacheKey = cacheKey,
            channelId = channelId,
            title = programme.title,
            description = programme.description,
            titleLanguage = programme.titleLanguage,
            descriptionLanguage = programme.descriptionLanguage,
            startEpochMillis = programme.startEpochMillis,
            stopEpochMillis = programme.stopEpochMillis,
            targetLanguage = language
        )

        // firstNotNullOfOrNull stops at the first provider whose result passes the confidence
        // filter, and later providers are never called. For example, a result with confidence 75
        // is discarded and the next provider is tried.
        val providerResult = providers.firstNotNullOfOrNull { provider ->
            val result = runCatching { provider.lookup(request) }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // Cancellation was rethrown just above so runCatching cannot swallow coroutine
                    // cancellation. Any other failure is logged, becomes null, and moves the
                    // search on to the next provider.
                    Log.w(TAG, "Metadatenprovider ${provider.providerId} ist fehlgeschlagen.", error)
                }
                .getOrNull()

            result?.takeIf { it.confidence >= MINIMUM_ACCEPTED_CONFIDENCE }
        }

        // The EPG text is merged before translation so it can serve as source text. Translation is
        // skipped when any text already exists in the target language.
        val base = providerResult ?: epgFallback(programme, cacheKey)
        val enriched = mergeEpgTextIfUseful(base, programme)
        val completed = ensureTargetLanguage(enriched, language)

        // Auch der EPG-Fallback wird gecacht, damit erfolglose Provider nicht bei jedem Aufruf
        // erneut abgefragt werden.
        cache.write(completed)
        return completed
    }

    suspend fun clearExpiredCache(maxAgeMillis: Long = DEFAULT_CACHE_MAX_AGE_MILLIS) {
        cache.clearExpired(maxAgeMillis)
    }

    private suspend fun ensureTargetLanguage(
        metadata: ProgrammeMetadata,
        appLanguage: String
    ): ProgrammeMetadata {
        // The metadata comes back unchanged when the target is blank, already present, no
        // translator is configured, or there is no text at all.
        if (appLanguage.isBlank() || metadata.textForLanguage(appLanguage) != null) return metadata
        val backend = translator ?: return metadata
        val sourceText = bestSourceText(metadata) ?: return metadata

        // Title and description are translated in separate calls, so one can fail while the other
        // succeeds.
        val translatedTitle = runCatching {
            backend.translate(sourceText.title, sourceText.originalLanguage, appLanguage)
        }.onFailure { error -> if (error is CancellationException) throw error }.getOrNull()
        val translatedDescription = runCatching {
            backend.translate(sourceText.description, sourceText.originalLanguage, appLanguage)
        }.onFailure { error -> if (error is CancellationException) throw error }.getOrNull()

        // Only when both translations are missing or blank is nothing added. Otherwise a missing
        // half keeps the untranslated source value, e.g. a failed title with a translated
        // description stores the original title.
        if (translatedTitle.isNullOrBlank() && translatedDescription.isNullOrBlank()) return metadata

        val normalized = normalizeMetadataLanguage(appLanguage)
        val translatedText = ProgrammeMetadataText(
            language = normalized,
            title = translatedTitle.takeUnless { it.isNullOrBlank() } ?: sourceText.title,
            description = translatedDescription.takeUnless { it.isNullOrBlank() } ?: sourceText.description,
            originalLanguage = sourceText.originalLanguage,
            translated = true
        )

        // The new timestamp together with copy() yields a new instance, which makes resolve write
        // the entry to the cache again.
        return metadata.copy(
            localizedTexts = metadata.localizedTexts + (normalized to translatedText),
            updatedAtEpochMillis = System.currentTimeMillis()
        )
    }

    private fun mergeEpgTextIfUseful(
        metadata: ProgrammeMetadata,
        programme: EpgProgramme
    ): ProgrammeMetadata {
        // The description language wins over the title language. If both normalize to blank, "und"
        // is used.
        val language = normalizeMetadataLanguage(programme.descriptionLanguage.ifBlank { programme.titleLanguage })
            .ifBlank { "und" }
        // Existing text in that language, for example from the provider, is never overwritten by
        // EPG text.
        if (metadata.textForLanguage(language) != null) return metadata
        if (programme.title.isBlank() && programme.description.isBlank()) return metadata

        val epgText = ProgrammeMetadataText(
            language = language,
            title = programme.title,
            description = programme.description,
            originalLanguage = language,
            translated = false
        )
        return metadata.copy(localizedTexts = metadata.localizedTexts + (language to epgText))
    }

    // The fallback gets confidence 100, an empty providerId and no artwork, and holds the EPG text
    // under a single language key.
    private fun epgFallback(programme: EpgProgramme, cacheKey: String): ProgrammeMetadata {
        val language = normalizeMetadataLanguage(
            programme.descriptionLanguage.ifBlank { programme.titleLanguage }
        ).ifBlank { "und" }
        return ProgrammeMetadata(
            cacheKey = cacheKey,
            provider = ProgrammeMetadataProviderId.EPG,
            providerId = "",
            localizedTexts = mapOf(
                language to ProgrammeMetadataText(
                    language = language,
                    title = programme.title,
                    description = programme.description,
                    originalLanguage = language,
                    translated = false
                )
            ),
            artwork = emptyList(),
            confidence = 100
        )
    }

    // Preference order is an untranslated text with a description, then an untranslated text with
    // a title, then the first entry of any kind. Ties follow the map's iteration order.
    private fun bestSourceText(metadata: ProgrammeMetadata): ProgrammeMetadataText? {
        return metadata.localizedTexts.values.firstOrNull {
            !it.translated && it.description.isNotBlank()
        } ?: metadata.localizedTexts.values.firstOrNull {
            !it.translated && it.title.isNotBlank()
        } ?: metadata.localizedTexts.values.firstOrNull()
    }

    companion object {
        private const val TAG = "ProgrammeMetadata"
        private const val MINIMUM_ACCEPTED_CONFIDENCE = 80
        /**
         * 30 days, which is 2,592,000,000 ms.
         */
        private const val DEFAULT_CACHE_MAX_AGE_MILLIS = 30L * 24 * 60 * 60 * 1000

        fun programmeCacheKey(programme: EpgProgramme, channelId: String): String {
            // Channel and title are trimmed, so " ard " and "ard" give the same key. The raw form
            // looks like "ard|1000|2000|News".
            val raw = buildString {
                append(channelId.trim())
                append('|')
                append(programme.startEpochMillis)
                append('|')
                append(programme.stopEpochMillis)
                append('|')
                append(programme.title.trim())
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // key.
            return digest.joinToString(separator = "") { byte ->
                String.format("%02x", byte)
            }
        }
    }
}
