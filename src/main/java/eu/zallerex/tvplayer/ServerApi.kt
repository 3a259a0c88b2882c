/*
 * Sends requests to the account endpoint over one shared OkHttpClient: a GET reachability probe,
 * and form POSTs that must return a JSON object. Both paths read the body through
 * readResponseBody, which enforces a size cap and records read failures and length mismatches
 * instead of throwing them. Each caller then checks, in this order, a failed read, a length
 * mismatch, and only then the HTTP status and content, so a truncated body is never judged as a
 * complete answer. The object keeps no mutable state between calls beyond the reused client.
 */
package eu.zallerex.tvplayer

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ProtocolException
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Zentrale, zustandslose HTTP-Client-Schicht für die Kommunikation mit der Server-API.
 *
 * Dieses Objekt kapselt ausschließlich die reine Server-Kommunikation:
 * den geteilten OkHttpClient, das Senden von POST-Formularanfragen gegen den
 * Server-Endpunkt sowie eine Prüfung der Server-Erreichbarkeit.
 *
 * Die Funktionen laufen auf Dispatchers.IO und sind daher auch von der UI aus aufrufbar.
 */
object ServerApi {

    /** Logging-Tag. */
    private const val LOG_TAG = "ServerApi"

    /** Exakte Textantwort des Servers auf die Erreichbarkeitsprüfung. */
    private const val ALIVE_RESPONSE = "alive"

    /** Letzte lokale Rückfallsprache, falls das Android-System keine verwertbare Sprache liefert (Deutsch). */
    private const val FALLBACK_LANGUAGE = "de"

    /**
     * Maximal akzeptierte Größe einer Serverantwort.
     *
     * Schützt die App vor unbegrenzter Speicherbelegung.
     */
    private const val MAX_RESPONSE_BODY_BYTES = 1_048_576L

    /** Größe des Lesepuffers. */
    private const val RESPONSE_READ_BUFFER_SIZE = 8 * 1024

    /**
     * Serveraktionen aus dem Konto- und Geräteverwaltungsbereich. Ihre Antworten werden
     * zur Fehlersuche protokolliert.
     */
    private val LOGGED_ACCOUNT_ACTIONS = setOf(
        "request_otp",
        "verify_otp",
        "delete_user_device",
    )

    /** Maskiert sensible JSON-Felder im Diagnoseprotokoll. */
    private val SENSITIVE_RESPONSE_FIELDS_REGEX = Regex(
        """("(?:token|password)"\s*:\s*)("(?:[^"\\]|\\.)*"|[^,}\s]+)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Geteilter HTTP-Client mit einheitlichen Timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Prüft die Erreichbarkeit des Servers.
     *
     * - `true`: Der Server ist erreichbar.
     * - `InvalidServerResponseException`: Der Server hat unvollständig, fehlerhaft oder unerwartet geantwortet.
     */
    suspend fun checkAlive(): Boolean = withContext(Dispatchers.IO) {
        // The probe asks for plain text, but isReadyJsonResponse still accepts a JSON status
        // object.
        val request = Request.Builder()
            .url(ApiConfig.ACCOUNT_ENDPOINT)
            .header("Accept", "text/plain")
            .get()
            .build()

        // use closes the response on every exit, including the throws below; connection failures
        // from execute are not caught here and reach the caller.
        client.newCall(request).execute().use { response ->
            val readResult = readResponseBody(response)
            val responseText = readResult.text.removePrefix("\uFEFF").trim()

            // Transfer problems are reported before the HTTP status, because a cut-off body says
            // nothing reliable about the server's answer.
            if (readResult.readException != null) {
                throw InvalidServerResponseException(
                    createIncompleteResponseMessage(response, readResult),
                    readResult.readException,
                )
            }
            if (readResult.contentLengthMismatch) {
                throw InvalidServerResponseException(
                    createContentLengthMismatchMessage(response, readResult)
                )
            }

            // A non-2xx status is rejected even if the body says "alive".
            if (!response.isSuccessful) {
                throw InvalidServerResponseException(
                    buildString {
                        append("Die Server-Erreichbarkeitsprüfung wurde mit HTTP ")
                        append(response.code)
                        appendHttpMessage(this, response)
                        append(" beantwortet.")
                    }
                )
            }

            if (responseText.isBlank()) {
                throw InvalidServerResponseException(
                    "Der Server hat auf die Erreichbarkeitsprüfung ohne Antwortinhalt reagiert."
                )
            }

            // JSON-Statusantwort mit `state: "ok"` und `status: "ready"`.
            if (isReadyJsonResponse(responseText)) {
                // return@use leaves only the use lambda; its value becomes the result of
                // withContext and thus of checkAlive.
                return@use true
            }

            // Einfache Textantwort.
            if (responseText == ALIVE_RESPONSE) {
                return@use true
            }

            throw InvalidServerResponseException(
                "Der Server hat auf die Erreichbarkeitsprüfung eine unerwartete Antwort geliefert."
            )
        }
    }

    /**
     * Erkennt eine JSON-Statusantwort mit `state: "ok"` und `status: "ready"`.
     */
    private fun isReadyJsonResponse(responseText: String): Boolean {
        // Plain text such as "alive" makes the JSONObject constructor throw; the catch turns that
        // into false, so the plain-text check below still runs.
        return try {
            val responseJson = JSONObject(responseText)

            // optString yields an empty string for a missing key, so a missing field gives false.
            // The comparison ignores case, so "OK" and "Ready" also pass.
            responseJson.optString("state").equals("ok", ignoreCase = true) &&
                responseJson.optString("status").equals("ready", ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Führt eine POST-Anfrage gegen den API-Endpunkt aus.
     *
     * Die aktuelle Systemsprache wird bei jeder HTTP-Anfrage als `lang` ermittelt und übertragen,
     * als kleingeschriebener Sprachcode, beispielsweise `de`, `en`, `fr` oder `nl`.
     * Eine leere Geräteangabe fällt auf `de` zurück.
     *
     * Liefert das vollständig geparste JSON-Antwortobjekt, bei HTTP-Fehlern jedoch nur,
     * wenn es ein `state`-Feld enthält.
     */
    suspend fun sendPost(postVariables: Map<String, String>): JSONObject = withContext(Dispatchers.IO) {
        // For a German system locale this yields "de"; a blank language code falls back to
        // FALLBACK_LANGUAGE.
        val systemLanguageCode = Locale.getDefault().language
            .trim()
            .lowercase(Locale.ROOT)
            .ifBlank { FALLBACK_LANGUAGE }

        // Map plus replaces an existing key, so a "lang" entry passed by the caller is overwritten
        // by the system language.
        val requestVariables = postVariables + ("lang" to systemLanguageCode)
        // FormBody URL-encodes each key and value, so callers pass raw strings.
        val formBody = FormBody.Builder().apply {
            requestVariables.forEach { (key, value) -> add(key, value) }
        }.build()

        val request = Request.Builder()
            .url(ApiConfig.ACCOUNT_ENDPOINT)
            .header("Accept", "application/json")
            .post(formBody)
            .build()

        client.newCall(request).execute().use { response ->
            val readResult = readResponseBody(response)
            val responseText = readResult.text.removePrefix("\uFEFF").trim()
            // Without an "action" entry this is empty; it then matches nothing in
            // LOGGED_ACCOUNT_ACTIONS and nothing is logged.
            val actionId = postVariables["action"].orEmpty()

            if (actionId in LOGGED_ACCOUNT_ACTIONS) {
                // Example: {"token":"abc","n":1} is logged as {"token":"***","n":1}; an unquoted
                // value such as "password":123 becomes "password":"***" as well. Logging happens
                // before the read checks, so truncated bodies are logged too.
                val maskedResponse = responseText.replace(
                    SENSITIVE_RESPONSE_FIELDS_REGEX,
                    "\$1\"***\""
                )
                Log.i(
                    LOG_TAG,
                    "Account-Antwort | action=$actionId | HTTP ${response.code} | $maskedResponse"
                )
            }

            // Same order as in checkAlive: failed transfer first, then length mismatch, then
            // content.
            if (readResult.readException != null) {
                throw InvalidServerResponseException(
                    createIncompleteResponseMessage(response, readResult),
                    readResult.readException,
                )
            }
            if (readResult.contentLengthMismatch) {
                throw InvalidServerResponseException(
                    createContentLengthMismatchMessage(response, readResult)
                )
            }
            // A blank body is rejected for any status code, success or error.
            if (responseText.isBlank()) {
                throw InvalidServerResponseException(
                    buildString {
                        append("Der Server hat mit HTTP ")
                        append(response.code)
                        appendHttpMessage(this, response)
                        append(" geantwortet, aber keinen gültigen Antwortinhalt gesendet.")
                    }
                )
            }

            // Parsing happens before the status check, because error responses with a state field
            // are returned as normal results.
            val parsedJson = parseResponseJson(responseText, response)

            // For example, HTTP 400 with {"state":"error"} is returned to the caller, while HTTP
            // 500 with {} throws.
            if (!response.isSuccessful && !parsedJson.has("state")) {
                throw InvalidServerResponseException(
                    buildString {
                        append("Der Server hat mit HTTP ")
                        append(response.code)
                        appendHttpMessage(this, response)
                        append(" geantwortet, aber keine gültige API-Antwort geliefert.")
                    }
                )
            }

            parsedJson
        }
    }

    /**
     * Accepts exactly one top-level JSON object: arrays, strings or numbers at the top level fail,
     * and so does any text after the object.
     */
    private fun parseResponseJson(responseText: String, response: Response): JSONObject {
        return try {
            val tokener = JSONTokener(responseText)
            val value = tokener.nextValue()

            if (value !is JSONObject) {
                throw JSONException("Die oberste JSON-Struktur ist kein Objekt.")
            }

            if (tokener.nextClean() != '\u0000') {
                throw JSONException("Nach dem JSON-Objekt wurden weitere Zeichen empfangen.")
            }

            value
        } catch (jsonException: JSONException) {
            // Every JSON failure is rethrown as InvalidServerResponseException, with the original
            // exception kept as the cause.
            throw InvalidServerResponseException(
                buildString {
                    append("Der Server hat mit HTTP ")
                    append(response.code)
                    appendHttpMessage(this, response)
                    append(" geantwortet, aber kein gültiges JSON geliefert.")
                },
                jsonException,
            )
        }
    }

    /**
     * expectedByteCount is -1 when the length is unknown. contentLengthMismatch is only set when
     * that length can be compared, and readException holds a read failure that was recorded
     * instead of thrown.
     */
    private data class ResponseReadResult(
        val text: String,
        val receivedByteCount: Long,
        val expectedByteCount: Long,
        val contentLengthMismatch: Boolean,
        val readException: IOException?,
    )

    /**
     * Liest einen Antwortkörper mit festem Puffer.
     *
     * Bei komprimierten Serverantworten darf kein abweichender `Content-Length`-Wert als
     * inkonsistent bewertet werden, weil OkHttp die Body-Länge nach der Dekodierung misst.
     * Die Body-Grenze wird daher beim Lesen geprüft.
     */
    private fun readResponseBody(response: Response): ResponseReadResult {
        /**
         * A missing body is treated as an empty, complete read; callers then reject it through
         * their blank-text checks.
         */
        val body = response.body ?: return ResponseReadResult(
            text = "",
            receivedByteCount = 0L,
            expectedByteCount = -1L,
            contentLengthMismatch = false,
            readException = null,
        )
        /**
         * contentLength returns -1 when no length is known, for example with chunked transfer.
         */
        val expectedByteCount = body.contentLength()
        val contentEncoding = response.header("Content-Encoding")?.trim().orEmpty()
        /**
         * The length is compared only when it is known and no Content-Encoding is set. Example: a
         * gzip body announced as 200 bytes that decodes to 900 bytes is not flagged.
         */
        val isTransparentlyPreservedLength = expectedByteCount >= 0L && contentEncoding.isBlank()

        val bodyBytes = ByteArrayOutputStream()
        val buffer = ByteArray(RESPONSE_READ_BUFFER_SIZE)
        var receivedByteCount = 0L
        var readException: IOException? = null

        try {
            body.byteStream().use { input ->
                while (true) {
                    // read returns -1 at end of stream; a zero-length read carries no data and is
                    // simply retried.
                    val readCount = input.read(buffer)
                    if (readCount == -1) break
                    if (readCount == 0) continue

                    receivedByteCount += readCount
                    // The cap is checked before the chunk is stored. A body of 1,048,577 bytes
                    // throws on the chunk that crosses the limit, and the exception leaves this
                    // method immediately.
                    if (receivedByteCount > MAX_RESPONSE_BODY_BYTES) {
                        throw InvalidServerResponseException(
                            "Die Serverantwort überschreitet die maximal erlaubte Größe von " +
                                "$MAX_RESPONSE_BODY_BYTES Bytes."
                        )
                    }
                    bodyBytes.write(buffer, 0, readCount)
                }
            }
        } catch (invalidResponse: InvalidServerResponseException) {
            // This catch comes first so the size error is rethrown unchanged and never ends up in
            // the IOException branch as a recorded read failure.
            throw invalidResponse
        } catch (ioException: IOException) {
            // I/O errors are kept rather than thrown, so callers can report how many bytes
            // arrived; the bytes read so far are still decoded below.
            readException = ioException
        }

        /**
         * Decoding only after all bytes are read keeps multi-byte characters that were split
         * across two buffer reads intact.
         */
        val bodyText = bodyBytes.toByteArray()
            .toString(determineResponseCharset(response))

        /**
         * Example: Content-Length 500 with 480 bytes received sets the mismatch flag. A truncated
         * stream usually also sets readException, which callers check first.
         */
        return ResponseReadResult(
            text = bodyText,
            receivedByteCount = receivedByteCount,
            expectedByteCount = expectedByteCount,
            contentLengthMismatch = isTransparentlyPreservedLength &&
                receivedByteCount != expectedByteCount,
            readException = readException,
        )
    }

    /**
     * Uses the charset from Content-Type and defaults to UTF-8. An unknown or unsupported charset
     * name makes charset throw, and the catch falls back to UTF-8.
     */
    private fun determineResponseCharset(response: Response): Charset =
        try {
            response.body?.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        } catch (_: Exception) {
            Charsets.UTF_8
        }

    /**
     * Example: 120 of 500 announced bytes gives "... Es wurden 120 Bytes empfangen, erwartet
     * wurden 500 Bytes." With an unknown length, only the received count is given.
     */
    private fun createIncompleteResponseMessage(
        response: Response,
        readResult: ResponseReadResult,
    ): String = buildString {
        append("Der Server hat mit HTTP ")
        append(response.code)
        appendHttpMessage(this, response)
        append(" geantwortet, die Antwortübertragung wurde jedoch vorzeitig beendet.")

        if (readResult.receivedByteCount > 0L) {
            append(" Es wurden ")
            append(readResult.receivedByteCount)
            append(" Bytes empfangen")
            if (readResult.expectedByteCount >= 0L) {
                append(", erwartet wurden ")
                append(readResult.expectedByteCount)
                append(" Bytes")
            }
            append(".")
        } else {
            append(" Es wurden HTTP-Header, aber keine vollständigen Body-Daten empfangen.")
        }

        // The extra sentence about an invalid announced length or end of transfer is added only
        // when the recorded failure is a ProtocolException.
        if (readResult.readException is ProtocolException) {
            append(" Die vom Server angekündigte Antwortlänge oder das Ende der Übertragung war ungültig.")
        }
    }

    /**
     * Only reached when the length was known and the body was not content-encoded, so both numbers
     * are real byte counts.
     */
    private fun createContentLengthMismatchMessage(
        response: Response,
        readResult: ResponseReadResult,
    ): String = buildString {
        append("Der Server hat mit HTTP ")
        append(response.code)
        appendHttpMessage(this, response)
        append(" geantwortet, aber eine inkonsistente Antwortlänge geliefert.")
        append(" Erwartet: ")
        append(readResult.expectedByteCount)
        append(" Bytes, empfangen: ")
        append(readResult.receivedByteCount)
        append(" Bytes.")
    }

    /**
     * A blank reason phrase, as is common with HTTP/2, is skipped, so the text reads "HTTP 200
     * geantwortet" with no extra space.
     */
    private fun appendHttpMessage(builder: StringBuilder, response: Response) {
        if (response.message.isNotBlank()) {
            builder.append(" ").append(response.message)
        }
    }
}
