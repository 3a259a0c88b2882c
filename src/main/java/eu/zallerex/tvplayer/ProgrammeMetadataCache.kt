/*
 * Stores ProgrammeMetadata as one JSON file per cache key under the app's private files directory,
 * named by the SHA-256 hex of the key. write serialises through metadataToJson into a temporary
 * file and moves it into place, and read loads it back through parseMetadata. Any exception while
 * reading or parsing gives null instead of an error. clearExpired deletes JSON files by
 * modification time. All three public calls switch to Dispatchers.IO, and the version field ties
 * written files to the parser that accepts them.
 */
package eu.zallerex.tvplayer

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ProgrammeMetadataCache(context: Context) {
    /**
     * Holding the application context instead of the passed one keeps the cache from retaining an
     * Activity.
     */
    private val applicationContext = context.applicationContext

    /**
     * Returns null when the file is absent or zero bytes, and also when reading or parsing throws,
     * so a version mismatch, a missing cacheKey or an unknown provider name all look like a cache
     * miss to callers.
     */
    suspend fun read(cacheKey: String): ProgrammeMetadata? = withContext(Dispatchers.IO) {
        val file = metadataFile(cacheKey)
        if (!file.isFile || file.length() <= 0L) {
            return@withContext null
        }
        runCatching {
            parseMetadata(JSONObject(file.readText(Charsets.UTF_8)))
        }.getOrNull()
    }

    suspend fun write(metadata: ProgrammeMetadata) = withContext(Dispatchers.IO) {
        val directory = metadataDirectory()
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Der Ordner für Programminformationen konnte nicht erstellt werden.")
        }

        val target = metadataFile(metadata.cacheKey)
        // Writing to "<hash>.json.tmp" first means the target is only ever replaced by a complete
        // file; each failure below removes the temporary before throwing IOException.
        val temporary = File(directory, target.name + ".tmp")
        temporary.writeText(metadataToJson(metadata).toString(), Charsets.UTF_8)
        // An empty file would be rejected by read anyway, so it is discarded instead of replacing
        // the existing entry.
        if (temporary.length() <= 0L) {
            temporary.delete()
            throw IOException("Die temporären Programminformationen sind leer.")
        }
        // renameTo is not relied on to overwrite an existing file, so the old entry is deleted
        // first.
        if (target.exists() && !target.delete()) {
            temporary.delete()
            throw IOException("Vorhandene Programminformationen konnten nicht ersetzt werden.")
        }
        if (!temporary.renameTo(target)) {
            temporary.delete()
            throw IOException("Programminformationen konnten nicht atomar übernommen werden.")
        }
    }

    /**
     * A file expires only when strictly older than maxAgeMillis: with 86_400_000 a file modified
     * 25 hours ago is deleted and one modified 23 hours ago is kept. Negative ages are clamped to
     * 0, which removes every JSON file older than now.
     */
    suspend fun clearExpired(maxAgeMillis: Long) = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // listFiles returns null when the directory does not exist yet, and orEmpty turns that
        // into nothing to delete.
        metadataDirectory()
            .listFiles()
            .orEmpty()
            .asSequence()
            .filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
            .filter { now - it.lastModified() > maxAgeMillis.coerceAtLeast(0L) }
            .forEach { it.delete() }
    }

    private fun metadataDirectory(): File = File(applicationContext.filesDir, DIRECTORY_NAME)

    /**
     * Hashing turns any cacheKey, including ones with slashes or spaces, into a fixed-length hex
     * name, so keys need no escaping.
     */
    private fun metadataFile(cacheKey: String): File =
        File(metadataDirectory(), sha256(cacheKey) + ".json")

    private fun metadataToJson(metadata: ProgrammeMetadata): JSONObject = JSONObject().apply {
        put("version", CACHE_VERSION)
        put("cacheKey", metadata.cacheKey)
        put("provider", metadata.provider.name)
        put("providerId", metadata.providerId)
        put("confidence", metadata.confidence)
        put("updatedAtEpochMillis", metadata.updatedAtEpochMillis)
        // Null numbers are written as explicit JSON null so optNullableInt can tell them apart
        // from a stored 0.
        putNullableInt("seasonNumber", metadata.seasonNumber)
        putNullableInt("episodeNumber", metadata.episodeNumber)
        putNullableInt("year", metadata.year)
        put("localizedTexts", JSONArray().apply {
            // Only the map values are stored; parseMetadata rebuilds the keys from each entry's
            // normalised language.
            metadata.localizedTexts.values.forEach { text ->
                put(JSONObject().apply {
                    put("language", text.language)
                    put("title", text.title)
                    put("description", text.description)
                    put("originalLanguage", text.originalLanguage)
                    put("translated", text.translated)
                })
            }
        })
        put("artwork", JSONArray().apply {
            metadata.artwork.forEach { artwork ->
                put(JSONObject().apply {
                    put("url", artwork.url)
                    put("type", artwork.type.name)
                    put("language", artwork.language)
                    put("width", artwork.width)
                    put("height", artwork.height)
                    put("provider", artwork.provider.name)
                })
            }
        })
        put("genres", JSONArray(metadata.genres))
        put("cast", JSONArray(metadata.cast))
    }

    private fun parseMetadata(json: JSONObject): ProgrammeMetadata {
        // A missing or different version rejects the whole file, so changing CACHE_VERSION makes
        // read return null for every existing entry.
        if (json.optInt("version", 0) != CACHE_VERSION) {
            throw IOException("Unbekannte Cache-Version für Programminformationen.")
        }
        // The linked map keeps the stored order; if two entries normalise to the same language,
        // the later one replaces the earlier value.
        val localizedTexts = linkedMapOf<String, ProgrammeMetadataText>()
        val textArray = json.optJSONArray("localizedTexts") ?: JSONArray()
        for (index in 0 until textArray.length()) {
            val item = textArray.optJSONObject(index) ?: continue
            val language = normalizeMetadataLanguage(item.optString("language", ""))
            if (language.isBlank()) continue
            // When originalLanguage is absent it falls back to this entry's already normalised
            // language.
            localizedTexts[language] = ProgrammeMetadataText(
                language = language,
                title = item.optString("title", ""),
                description = item.optString("description", ""),
                originalLanguage = normalizeMetadataLanguage(item.optString("originalLanguage", language)),
                translated = item.optBoolean("translated", false)
            )
        }

        // Artwork decoding is lenient: entries with a blank URL are dropped, an unrecognised type
        // becomes OTHER and an unrecognised provider becomes EPG, so one bad entry does not fail
        // the whole record.
        val artwork = buildList {
            val artworkArray = json.optJSONArray("artwork") ?: JSONArray()
            for (index in 0 until artworkArray.length()) {
                val item = artworkArray.optJSONObject(index) ?: continue
                val url = item.optString("url", "").trim()
                if (url.isBlank()) continue
                add(
                    ProgrammeMetadataArtwork(
                        url = url,
                        type = runCatching {
                            ProgrammeMetadataArtwork.Type.valueOf(item.optString("type", "OTHER"))
                        }.getOrDefault(ProgrammeMetadataArtwork.Type.OTHER),
                        language = normalizeMetadataLanguage(item.optString("language", "")),
                        width = item.optInt("width", 0),
                        height = item.optInt("height", 0),
                        provider = runCatching {
                            ProgrammeMetadataProviderId.valueOf(item.optString("provider", "EPG"))
                        }.getOrDefault(ProgrammeMetadataProviderId.EPG)
                    )
                )
            }
        }

        // Unlike the nested lists, cacheKey and provider are required: getString throws when the
        // key is missing and valueOf throws on an unknown name, which read turns into null.
        return ProgrammeMetadata(
            cacheKey = json.getString("cacheKey"),
            provider = ProgrammeMetadataProviderId.valueOf(json.getString("provider")),
            providerId = json.optString("providerId", ""),
            localizedTexts = localizedTexts,
            artwork = artwork,
            genres = json.optJSONArray("genres").toStringList(),
            cast = json.optJSONArray("cast").toStringList(),
            seasonNumber = json.optNullableInt("seasonNumber"),
            episodeNumber = json.optNullableInt("episodeNumber"),
            year = json.optNullableInt("year"),
            confidence = json.optInt("confidence", 0),
            updatedAtEpochMillis = json.optLong("updatedAtEpochMillis", 0L)
        )
    }

    private fun JSONObject.putNullableInt(name: String, value: Int?) {
        if (value == null) put(name, JSONObject.NULL) else put(name, value)
    }

    /**
     * Absent keys and JSON null give null; optInt also converts numeric strings and returns 0 for
     * a value that is present but not a number.
     */
    private fun JSONObject.optNullableInt(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null

    /**
     * A missing array gives an empty list; entries are trimmed and blank ones dropped.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optString(index, "").trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte formats to two lowercase hex digits, so the 32 digest bytes give a
        // 64-character name.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private companion object {
        const val DIRECTORY_NAME = "programme_metadata"
        const val CACHE_VERSION = 1
    }
}
