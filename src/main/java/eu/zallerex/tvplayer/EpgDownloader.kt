/*
 * Downloads a gzip-compressed EPG file over HTTP or HTTPS into a local file and retries transient
 * failures. `download` checks the address and the target directory, then makes up to five
 * attempts. Each attempt goes through `performSingleDownloadAttempt`, which turns an asynchronous
 * OkHttp call into a suspending one. Its callback streams the body through `writeResponseToFile`,
 * which enforces a size cap, reports progress from 0 to 100 and checks the gzip magic bytes. Every
 * error and cancellation path tries to delete the destination file so no partial download stays
 * behind, and all attempts share the one client held by this object.
 */
package eu.zallerex.tvplayer

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object EpgDownloader {

    private const val DOWNLOAD_BUFFER_SIZE = 32 * 1024
    /**
     * The 1 GiB cap is checked against both the announced Content-Length and the bytes actually
     * received.
     */
    private const val MAX_COMPRESSED_FILE_SIZE_BYTES = 1_024L * 1_024L * 1_024L
    private const val MAX_DOWNLOAD_ATTEMPTS = 5
    private const val GZIP_MAGIC_FIRST_BYTE = 0x1F
    private const val GZIP_MAGIC_SECOND_BYTE = 0x8B
    /**
     * Two bytes are enough to compare against the two magic-byte constants.
     */
    private const val GZIP_HEADER_MINIMUM_SIZE = 2L

    /**
     * The call timeout bounds each whole attempt, including body streaming, to 18 minutes. The
     * read timeout only limits the wait between individual reads.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(75, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(75, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.MINUTES)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Returns the number of bytes written. `onProgress` is invoked from inside the OkHttp
     * callback, so it runs on the dispatcher thread rather than the caller's.
     */
    suspend fun download(
        epgUrl: String,
        destinationFile: File,
        onProgress: (Int) -> Unit = {}
    ): Long {
        // A null result means the trimmed text could not be parsed as a URL, and that is not
        // retried.
        val httpUrl = epgUrl.trim().toHttpUrlOrNull()
            ?: throw IOException("Die gespeicherte EPG-Adresse ist ungültig.")

        val scheme = httpUrl.scheme.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") {
            throw IOException("Die gespeicherte EPG-Adresse verwendet kein unterstütztes Protokoll.")
        }

        destinationFile.parentFile?.let { parent ->
            if (!parent.exists() && !parent.mkdirs()) {
                throw IOException("Das private EPG-Verzeichnis konnte nicht erstellt werden.")
            }
            // Catches the case where the parent path already exists but is a regular file.
            if (!parent.isDirectory) {
                throw IOException("Das private EPG-Zielverzeichnis ist ungültig.")
            }
        }

        var lastFailure: Exception? = null

        // `attemptIndex` runs from 0 to 4. A successful attempt returns straight out of `download`
        // through the inline lambda.
        repeat(MAX_DOWNLOAD_ATTEMPTS) { attemptIndex ->
            try {
                // If this deletion fails, the resulting `IOException` matches none of the retry
                // rules, so the download stops immediately.
                deleteDestinationFileIfExists(destinationFile)
                val request = Request.Builder()
                    .url(httpUrl)
                    .header(
                        "Accept",
                        "application/gzip, application/x-gzip, application/octet-stream, */*"
                    )
                    .get()
                    .build()

                return performSingleDownloadAttempt(
                    request = request,
                    destinationFile = destinationFile,
                    onProgress = onProgress
                )
            } catch (exception: CancellationException) {
                runCatching { deleteDestinationFileIfExists(destinationFile) }
                throw exception
            } catch (exception: Exception) {
                runCatching { deleteDestinationFileIfExists(destinationFile) }
                lastFailure = exception
                // On attempt index 4 this is false, so the fifth failure is rethrown whatever its
                // type.
                val hasNextAttempt = attemptIndex < MAX_DOWNLOAD_ATTEMPTS - 1
                if (!hasNextAttempt || !isRetryableDownloadException(exception)) {
                    throw exception
                }

                // Waits between attempts are 2, 5, 10 and 20 seconds, so at most 37 seconds of
                // waiting occur in total.
                delay(retryDelayMillisForAttempt(attemptIndex))
            }
        }

        throw lastFailure ?: IOException("Der EPG-Download ist fehlgeschlagen.")
    }

    private suspend fun performSingleDownloadAttempt(
        request: Request,
        destinationFile: File,
        onProgress: (Int) -> Unit
    ): Long {
        // The call is created outside the suspension so both the cancellation handler and the
        // catch block below can cancel it.
        val cancellableCall = client.newCall(request)

        return try {
            suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation {
                    cancellableCall.cancel()
                    runCatching { deleteDestinationFileIfExists(destinationFile) }
                }

                cancellableCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, exception: IOException) {
                        runCatching { deleteDestinationFileIfExists(destinationFile) }
                        // Once the coroutine is cancelled, the cancellation path has already
                        // finished it, so the result is dropped.
                        if (!continuation.isActive) {
                            return
                        }
                        continuation.resumeWithException(exception)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // This blocks the OkHttp dispatcher thread until the whole body is on
                            // disk.
                            val contentLength = writeResponseToFile(response, destinationFile, onProgress)

                            // If cancellation arrived while streaming, the fully written file is
                            // discarded rather than handed back.
                            if (!continuation.isActive) {
                                deleteDestinationFileIfExists(destinationFile)
                                return
                            }
                            continuation.resume(contentLength)
                        } catch (exception: Exception) {
                            runCatching { deleteDestinationFileIfExists(destinationFile) }
                            if (!continuation.isActive) {
                                return
                            }
                            continuation.resumeWithException(exception)
                        }
                    }
                })
            }
        } catch (exception: CancellationException) {
            // Cancels again in case the cancellation reached this frame before the handler ran.
            cancellableCall.cancel()
            runCatching { deleteDestinationFileIfExists(destinationFile) }
            throw exception
        } catch (exception: Exception) {
            runCatching { deleteDestinationFileIfExists(destinationFile) }
            throw exception
        }
    }

    private fun isRetryableDownloadException(exception: Exception): Boolean {
        if (
            exception is SocketTimeoutException ||
            exception is SocketException ||
            exception is SSLException ||
            exception is ProtocolException
        ) {
            return true
        }

        // Streaming failures are wrapped with an `IOException` cause and are retried. HTTP status
        // errors carry no cause and are not; for example, a 404 produces "…mit HTTP 404
        // geantwortet.", which also matches no indicator below.
        if (exception is InvalidServerResponseException && exception.cause is IOException) {
            return true
        }

        // Text matching catches timeouts and resets wrapped in other exception types, and also
        // this object's own German messages. A size-mismatch or non-gzip message matches nothing
        // and is not retried.
        val message = exception.message.orEmpty().lowercase(Locale.ROOT)
        val causeMessage = exception.cause?.message.orEmpty().lowercase(Locale.ROOT)
        return listOf(
            "connection reset",
            "failed to connect",
            "timed out",
            "timeout",
            "unexpected end",
            "vorzeitig beendet",
            "nicht vollständig empfangen"
        ).any { indicator ->
            message.contains(indicator) || causeMessage.contains(indicator)
        }
    }

    /**
     * `use` closes the response on every path, including the error ones.
     */
    internal fun writeResponseToFile(
        response: Response,
        destinationFile: File,
        onProgress: (Int) -> Unit
    ): Long = response.use { okHttpResponse ->
        if (!okHttpResponse.isSuccessful) {
            val statusMessage = buildString {
                append("Der EPG-Server hat mit HTTP ")
                append(okHttpResponse.code)
                if (okHttpResponse.message.isNotBlank()) {
                    append(" ")
                    append(okHttpResponse.message)
                }
                append(" geantwortet.")
            }
            throw InvalidServerResponseException(statusMessage)
        }

        val responseBody = okHttpResponse.body
            ?: throw InvalidServerResponseException(
                "Der EPG-Server hat keinen Antwortinhalt geliefert."
            )
        // OkHttp reports -1 when the length is unknown, which skips the upfront cap check.
        val declaredContentLength = responseBody.contentLength()
        if (declaredContentLength > MAX_COMPRESSED_FILE_SIZE_BYTES) {
            throw InvalidServerResponseException(
                "Die angekündigte EPG-Datei überschreitet die maximal erlaubte Größe."
            )
        }

        // Reports 0 before streaming so the caller can reset its display for each attempt.
        onProgress(0)
        var processedBytes = 0L
        // Stream failures are reported as incomplete transfers so that they can be retried.
        try {
            BufferedInputStream(
                responseBody.byteStream(),
                DOWNLOAD_BUFFER_SIZE
            ).use { input ->
                BufferedOutputStream(
                    FileOutputStream(destinationFile),
                    DOWNLOAD_BUFFER_SIZE
                ).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    while (true) {
                        // The dispatcher thread may be interrupted. That is turned into
                        // cancellation, which the catch below rethrows unchanged.
                        if (Thread.currentThread().isInterrupted) {
                            throw CancellationException("Der EPG-Download wurde abgebrochen.")
                        }
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) break
                        if (bytesRead == 0) continue
                        processedBytes += bytesRead.toLong()
                        // The count is checked before writing, so the file never holds more than
                        // the cap.
                        if (processedBytes > MAX_COMPRESSED_FILE_SIZE_BYTES) {
                            throw InvalidServerResponseException(
                                "Die heruntergeladene EPG-Datei überschreitet die maximal erlaubte Größe."
                            )
                        }
                        output.write(buffer, 0, bytesRead)
                        if (declaredContentLength > 0) {
                            // For example, 50,000 of 200,000 bytes gives 25. Capping at 99 leaves
                            // 100 to mean fully received and validated.
                            val progress = ((processedBytes * 100L) / declaredContentLength)
                                .toInt()
                                .coerceIn(0, 99)
                            onProgress(progress)
                        }
                    }
                    output.flush()
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ProtocolException) {
            throw InvalidServerResponseException(
                "Die Übertragung der EPG-Datei wurde vorzeitig beendet.",
                exception
            )
        } catch (exception: IOException) {
            // With no file created and nothing read, for instance when the output file cannot be
            // opened, the raw `IOException` passes through unwrapped.
            if (!destinationFile.exists() && processedBytes <= 0L) {
                throw exception
            }
            throw InvalidServerResponseException(
                "Die EPG-Datei konnte nicht vollständig empfangen werden.",
                exception
            )
        }

        // A zero-byte body fails here, even though it returned -1 on the first read.
        if (processedBytes <= 0L) {
            throw InvalidServerResponseException(
                "Der EPG-Server hat eine leere Datei geliefert."
            )
        }

        val contentEncoding = response.header("Content-Encoding")
            ?.trim()
            .orEmpty()
        // Without a Content-Encoding header, the received count must equal the announced length
        // exactly. With any encoding present, this check is skipped.
        if (declaredContentLength >= 0L &&
            contentEncoding.isBlank() &&
            processedBytes != declaredContentLength) {
            throw InvalidServerResponseException(
                "Die empfangene EPG-Dateigröße stimmt nicht mit der angekündigten Größe überein."
            )
        }

        // Only runs after the whole file is written and flushed.
        validateGzipHeader(destinationFile)
        onProgress(100)
        processedBytes
    }

    private fun validateGzipHeader(file: File) {
        // A file shorter than two bytes cannot carry the magic bytes.
        if (!file.isFile || file.length() < GZIP_HEADER_MINIMUM_SIZE) {
            throw InvalidServerResponseException("Die heruntergeladene EPG-Datei ist kein gültiges GZIP-Archiv.")
        }

        FileInputStream(file).use { input ->
            val firstByte = input.read()
            val secondByte = input.read()
            if (firstByte != GZIP_MAGIC_FIRST_BYTE || secondByte != GZIP_MAGIC_SECOND_BYTE) {
                throw InvalidServerResponseException(
                    "Die heruntergeladene EPG-Datei besitzt keine gültige GZIP-Kennung."
                )
            }
        }
    }

    internal fun deleteDestinationFileIfExists(destinationFile: File) {
        // Absence is not an error; only a failed delete of an existing file throws.
        if (destinationFile.exists() && !destinationFile.delete()) {
            throw IOException("Die unvollständige temporäre EPG-Datei konnte nicht gelöscht werden.")
        }
    }

    /**
     * Index 4 and above fall to the last branch.
     */
    private fun retryDelayMillisForAttempt(attemptIndex: Int): Long {
        return when (attemptIndex) {
            0 -> 2_000L
            1 -> 5_000L
            2 -> 10_000L
            3 -> 20_000L
            else -> 30_000L
        }
    }
}
