/*
 * Translates programme text through a LibreTranslate-style HTTP endpoint by posting JSON to the
 * base URL plus /translate and reading translatedText from the reply. Work runs on the IO
 * dispatcher as a blocking OkHttp call, bounded by connect, read and overall timeouts. Blank input
 * gives null, a same-language request returns the trimmed text without a network call, and HTTP or
 * empty-body failures are thrown as IOException.
 */
package eu.zallerex.tvplayer

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class LibreTranslateProgrammeTranslator(baseUrl: String) : ProgrammeMetadataTranslator {
    private val translateUrl = "${baseUrl.trim().trimEnd('/')}/translate"
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    override suspend fun translate(text: String, sourceLanguage: String, targetLanguage: String): String? =
        withContext(Dispatchers.IO) {
            val source = text.trim()
            val target = languageOnly(targetLanguage)
            if (source.isBlank() || target.isBlank()) return@withContext null
            // A blank source language becomes "auto", which asks the server to detect the
            // language.
            val requestedSource = languageOnly(sourceLanguage).ifBlank { "auto" }
            if (requestedSource.equals(target, ignoreCase = true)) {
                return@withContext source
            }

            val body = JSONObject().apply {
                put("q", source)
                put("source", requestedSource)
                put("target", target)
                put("format", "text")
            }.toString()
            val request = Request.Builder()
                .url(translateUrl)
                .header("Accept", "application/json")
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("LibreTranslate antwortete mit HTTP ${response.code}.")
                }
                val content = response.body?.string()
                    ?: throw IOException("LibreTranslate lieferte keine Antwortdaten.")
                // A missing or blank translatedText gives null rather than an empty string.
                JSONObject(content).optString("translatedText", "").trim().ifBlank { null }
            }
        }

    private fun languageOnly(language: String): String =
        normalizeMetadataLanguage(language).substringBefore('-').trim()

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
