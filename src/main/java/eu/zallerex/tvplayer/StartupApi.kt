/*
 * Sends each startup and media-library request as a POST map through ServerApi.sendPost. Every map
 * carries the action name plus the trimmed token and email, followed by optional extras. Extras
 * are trimmed, and those with blank values are dropped. Paged calls add "page" only above page 1.
 * Only checkUserDevice retries, and only on IOException.
 */
package eu.zallerex.tvplayer

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

object StartupApi {

    /**
     * These strings are sent as the "action" variable that selects the server operation.
     */
    private const val ACTION_CHECK_USER_DEVICE = "check_user_device"
    private const val ACTION_CHECK_IPTV_LISTS = "check_iptv_lists"
    private const val ACTION_CHECK_MEDIATHEK_LISTS = "check_mediathek_lists"
    private const val ACTION_CHECK_MEDIATHEK_TOP_VIEWS = "check_mediathek_top_views"
    private const val ACTION_CHECK_MEDIATHEK_POPULAR = "check_mediathek_popular"
    private const val ACTION_GET_MEDIATHEK_FILTER = "get_mediathek_filter"
    private const val ACTION_GET_MEDIATHEK_DATA = "get_mediathek_data"
    private const val ACTION_GET_MEDIATHEK_SEARCH = "get_mediathek_search"
    private const val ACTION_GET_MEDIATHEK_POST_DATA = "get_mediathek_post_data"
    /**
     * One retry means at most two requests in total.
     */
    private const val CHECK_USER_DEVICE_RETRY_COUNT = 1
    /**
     * This is the delay in milliseconds before the retry.
     */
    private const val CHECK_USER_DEVICE_RETRY_DELAY = 250L

    /**
     * Prüft, ob der Server erreichbar ist.
     */
    suspend fun checkServerAlive() = ServerApi.checkAlive()

    /**
     * Prüft das Gerät des Benutzers; bei Netzwerkfehlern wird die Anfrage wiederholt.
     */
    suspend fun checkUserDevice(
        token: String,
        email: String
    ): JSONObject = sendAuthenticatedRequestWithRetry(ACTION_CHECK_USER_DEVICE, token, email, CHECK_USER_DEVICE_RETRY_COUNT, CHECK_USER_DEVICE_RETRY_DELAY)

    /**
     * Lädt die hinterlegten IPTV-Listen.
     */
    suspend fun checkIptvLists(
        token: String,
        email: String
    ): JSONObject = sendAuthenticatedRequest(ACTION_CHECK_IPTV_LISTS, token, email)

    /**
     * Lädt die Mediathek-Listen seitenweise.
     */
    suspend fun checkMediathekLists(
        token: String,
        email: String,
        page: Int = 1
    ): JSONObject = sendAuthenticatedRequest(ACTION_CHECK_MEDIATHEK_LISTS, token, email, pagePostVariables(page))

    /**
     * Lädt die meistgesehenen Einträge der Mediathek.
     */
    suspend fun checkMediathekTopViews(
        token: String,
        email: String
    ): JSONObject = sendAuthenticatedRequest(ACTION_CHECK_MEDIATHEK_TOP_VIEWS, token, email)

    /**
     * Lädt die beliebten Einträge der Mediathek.
     */
    suspend fun checkMediathekPopular(
        token: String,
        email: String
    ): JSONObject = sendAuthenticatedRequest(ACTION_CHECK_MEDIATHEK_POPULAR, token, email)

    /**
     * Sucht in der Mediathek seitenweise.
     */
    suspend fun searchMediathek(
        token: String,
        email: String,
        value: String,
        page: Int = 1
    ): JSONObject = sendAuthenticatedRequest(
        ACTION_GET_MEDIATHEK_SEARCH,
        token,
        email,
        mapOf("value" to value.trim()) + pagePostVariables(page)
    )

    /**
     * Lädt die Mediathek-Filter.
     */
    suspend fun getMediathekFilter(
        token: String,
        email: String
    ): JSONObject = sendAuthenticatedRequest(ACTION_GET_MEDIATHEK_FILTER, token, email)

    /**
     * Lädt die gefilterte Mediathek-Liste seitenweise.
     */
    suspend fun getMediathekData(
        token: String,
        email: String,
        value: String,
        page: Int = 1,
        orderBy: String = "",
        orderArt: String = ""
    ): JSONObject {
        val normalizedValue = value.trim()
        val normalizedOrderBy = orderBy.trim()
        val normalizedOrderArt = orderArt.trim()
        // The linked map keeps insertion order: value, order_by, order_art, then page. A blank
        // value is still put here but is removed later in sendAuthenticatedRequest.
        val postVariables = linkedMapOf<String, String>()
        postVariables["value"] = normalizedValue
        if (normalizedOrderBy.isNotBlank()) postVariables["order_by"] = normalizedOrderBy
        if (normalizedOrderArt.isNotBlank()) postVariables["order_art"] = normalizedOrderArt
        postVariables.putAll(pagePostVariables(page))
        return sendAuthenticatedRequest(ACTION_GET_MEDIATHEK_DATA, token, email, postVariables)
    }

    /**
     * Lädt die Detailinformationen eines einzelnen Mediathek-Eintrags.
     */
    suspend fun getMediathekPostData(
        token: String,
        email: String,
        id: Int
    ): JSONObject = sendAuthenticatedRequest(ACTION_GET_MEDIATHEK_POST_DATA, token, email, mapOf("value" to id.coerceAtLeast(0).toString()))

    /**
     * Page 0 or below is coerced to 1, and page 1 adds no variable. Page 3 yields {"page": "3"}.
     */
    private fun pagePostVariables(page: Int): Map<String, String> {
        val sanitizedPage = page.coerceAtLeast(1)
        return if (sanitizedPage <= 1) emptyMap() else mapOf("page" to sanitizedPage.toString())
    }

    private suspend fun sendAuthenticatedRequestWithRetry(
        action: String,
        token: String,
        email: String,
        retryCount: Int,
        retryDelayMillis: Long
    ): JSONObject {
        // A negative count is treated as zero retries. With a count of 1, the first IOException
        // decrements the count to 0, waits, and tries again. A second IOException is thrown.
        var remainingRetries = retryCount.coerceAtLeast(0)
        while (true) {
            try {
                return sendAuthenticatedRequest(action, token, email)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: InvalidServerResponseException) {
                throw exception
            } catch (exception: IOException) {
                if (remainingRetries <= 0) throw exception
                remainingRetries -= 1
                if (retryDelayMillis > 0L) {
                    delay(retryDelayMillis)
                }
            }
        }
    }

    private suspend fun sendAuthenticatedRequest(
        action: String,
        token: String,
        email: String,
        extraPostVariables: Map<String, String> = emptyMap()
    ): JSONObject {
        val normalizedToken = token.trim()
        val normalizedEmail = email.trim()
        // Extras are put after the fixed keys, so an extra with the same key would replace action,
        // token or email.
        val postVariables = buildMap {
            put("action", action)
            put("token", normalizedToken)
            put("email", normalizedEmail)
            // A blank extra is omitted entirely, not sent as an empty string. For example, a blank
            // search value never reaches the server.
            extraPostVariables
                .filterValues { value -> value.trim().isNotEmpty() }
                .forEach { (key, value) -> put(key, value.trim()) }
        }
        // Any exception from sendPost propagates to the caller unchanged.
        return ServerApi.sendPost(postVariables)
    }
}
