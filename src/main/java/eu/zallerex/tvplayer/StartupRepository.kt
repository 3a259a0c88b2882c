/*
 * Runs the app's startup and per-screen checks against the backend, and keeps the local DataStore
 * and AppState in line with the answers. checkStartupData walks a fixed sequence: network and
 * server reachability, reading the stored mail and token, the user-device check, and then either
 * caching IPTV and Mediathek data or wiping the account. It reports each step and a progress
 * fraction through callbacks. The *ForPage methods repeat single checks later, and the Mediathek
 * loaders fetch pages, searches, filters and posts using credentials read fresh from preferences
 * each time. The checks and loaders rethrow coroutine cancellation and turn other failures into
 * Failed, false or fallback results, while a store without mail or token yields Skipped; in
 * checkStartupData the reachability failure is not caught and reaches the caller.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Holds no mutable state of its own; every result comes from DataStore, AppState or the server.
 */
class StartupRepository(context: Context) {
    /**
     * Keeps the application context, which lives as long as the process, rather than the context
     * that was passed in.
     */
    private val applicationContext = context.applicationContext

    /**
     * Steps are announced through onStepChanged before they run and counted through the tracker
     * after they finish. Progress stays silent until a plan is chosen, because the total depends
     * on the branch taken. The reachability check is not caught here, so a
     * StartupNetworkUnavailableException ends the method before any local data is read.
     */
    suspend fun checkStartupData(
        onStepChanged: (StartupCheckStep) -> Unit = {},
        onProgressChanged: (completedSteps: Int, totalSteps: Int) -> Unit = { _, _ -> }
    ): StartupCheckResult {
        val progressTracker = StartupProgressTracker(onProgressChanged)
        onStepChanged(StartupCheckStep.CHECK_NETWORK_AND_SERVER)
        checkNetworkAndServerAvailability()
        progressTracker.complete(StartupCheckStep.CHECK_NETWORK_AND_SERVER)

        onStepChanged(StartupCheckStep.READ_LOCAL_DATA)
        // This snapshot serves the blank check and, in the UNKNOWN branch, supplies the stored
        // name, DEV_KDNR and pay date for the connected user.
        val firstReadPreferences = readPreferences()
        val currentMail = firstReadPreferences[AppPreferenceKeys.MAIL].orEmpty().trim()
        val currentApiToken = firstReadPreferences[AppPreferenceKeys.API_TOKEN].orEmpty().trim()
        progressTracker.complete(StartupCheckStep.READ_LOCAL_DATA)

        // Without both values there is nothing to verify. The user is disconnected and the
        // three-step plan is set, so progress jumps to 2 of 3 and reaches 3 of 3 after FINALIZING.
        if (currentMail.isBlank() || currentApiToken.isBlank()) {
            progressTracker.resolvePlan(NO_LOGIN_CHECK_PLAN)
            AppState.disconnectUser()

            onStepChanged(StartupCheckStep.FINALIZING)
            val noLoginResult = createStartupResult(firstReadPreferences)
            progressTracker.complete(StartupCheckStep.FINALIZING)
            onStepChanged(StartupCheckStep.FINISHED)
            return noLoginResult
        }

        // Each branch of the when produces the StartupCheckResult; the generic catch below
        // produces the fallback one.
        val startupCheckResult = try {
            onStepChanged(StartupCheckStep.CHECK_USER_DEVICE)
            val userCheckResult = checkUserDevice(
                currentApiToken = currentApiToken,
                currentMail = currentMail
            )
            // Completed before any plan exists, so nothing is published yet; the count appears
            // once a branch resolves its plan.
            progressTracker.complete(StartupCheckStep.CHECK_USER_DEVICE)

            when (userCheckResult.result) {
                // The also block runs while the argument is evaluated, before handleExistingUser
                // starts. The seven-step plan is therefore in place, and 3 of 7 is published,
                // before the IPTV step. The function reference itself is passed unchanged.
                UserCheckResult.EXIST -> handleExistingUser(
                    currentMail = currentMail,
                    currentApiToken = currentApiToken,
                    userCheckResponse = userCheckResult,
                    onStepChanged = onStepChanged,
                    onCheckCompleted = progressTracker::complete
                            .also { progressTracker.resolvePlan(EXISTING_USER_CHECK_PLAN) }
                )

                // Same pattern: the five-step plan is resolved first, publishing 3 of 5, and
                // CLEAR_INVALID_USER_DATA and then FINALIZING bring it to 5 of 5.
                UserCheckResult.NOT_EXIST -> handleMissingUser(
                    onStepChanged = onStepChanged,
                    onCheckCompleted = progressTracker::complete
                            .also { progressTracker.resolvePlan(MISSING_USER_CHECK_PLAN) }
                )

                // An answer that matches neither pattern keeps the user signed in from the stored
                // data instead of wiping it. userDeviceChecked is true but userExists stays false.
                // Progress goes to 3 of 4, then to 4 of 4 after FINALIZING.
                UserCheckResult.UNKNOWN -> {
                    progressTracker.resolvePlan(FAILED_SERVER_CHECK_PLAN)
                    setConnectedUserFromPreferences(currentMail, firstReadPreferences)

                    createStartupResult(
                        preferences = readPreferences(),
                        userDeviceChecked = true,
                        serverCheckFailed = true
                    )
                }
            }
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation is not mistaken for a server failure and
            // swallowed by the catch below.
            throw exception
        } catch (_: Exception) {
            // Server check failed: continue with the locally stored user data.
            progressTracker.resolvePlan(FAILED_SERVER_CHECK_PLAN)
            // Both steps are marked again because the exception may come before CHECK_USER_DEVICE
            // was completed; the set ignores repeats. If the failure happened inside
            // handleExistingUser, this four-step plan replaces the seven-step one, so the count
            // drops back to 3 of 4.
            progressTracker.complete(StartupCheckStep.READ_LOCAL_DATA)
            progressTracker.complete(StartupCheckStep.CHECK_USER_DEVICE)

            // Read again because saveExistingUserData or clearInvalidUserData may already have
            // written or cleared data before the failure.
            val fallbackPreferences = readPreferences()
            setConnectedUserFromPreferences(currentMail, fallbackPreferences)
            createStartupResult(
                preferences = fallbackPreferences,
                serverCheckFailed = true
            )
        }

        // All branches except the no-login one meet here; FINALIZING completes the chosen plan,
        // for example 7 of 7 for an existing user.
        onStepChanged(StartupCheckStep.FINALIZING)
        progressTracker.complete(StartupCheckStep.FINALIZING)

        onStepChanged(StartupCheckStep.FINISHED)
        return startupCheckResult
    }

    /**
     * Failures inside the server call are all wrapped into StartupNetworkUnavailableException, so
     * they become UNAVAILABLE. An exception of another type raised outside that wrapping still
     * propagates.
     */
    suspend fun checkNetworkAndServerForPage(): NetworkAndServerCheckResult {
        return try {
            checkNetworkAndServerAvailability()
            NetworkAndServerCheckResult.AVAILABLE
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: StartupNetworkUnavailableException) {
            NetworkAndServerCheckResult.UNAVAILABLE
        }
    }

    /**
     * Throws instead of returning a flag, so checkStartupData stops at the first step. One error
     * type covers both a missing network and an unreachable server.
     */
    private suspend fun checkNetworkAndServerAvailability() {
        if (!hasSupportedNetworkConnection()) {
            throw StartupNetworkUnavailableException(
                "Keine aktive WLAN-, Mobilfunk- oder Ethernet-Verbindung vorhanden."
            )
        }

        try {
            val isServerAlive = StartupApi.checkServerAlive()

            if (!isServerAlive) {
                throw StartupNetworkUnavailableException(
                    "Der Server hat die Erreichbarkeit nicht bestätigt."
                )
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: StartupNetworkUnavailableException) {
            throw exception
        } catch (exception: Exception) {
            // Any other failure of the call is wrapped, and the original is kept as the cause.
            throw StartupNetworkUnavailableException(
                message = "Der Server ist momentan nicht erreichbar.",
                cause = exception
            )
        }
    }

    /**
     * Only the active network counts. The result is false when the service, the active network or
     * its capabilities are missing, when the network uses none of Wi-Fi, cellular or Ethernet, or
     * when it lacks NET_CAPABILITY_INTERNET.
     */
    private fun hasSupportedNetworkConnection(): Boolean {
        val connectivityManager = applicationContext.getSystemService(
            ConnectivityManager::class.java
        ) ?: return false

        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return false

        val hasSupportedTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

        return hasSupportedTransport &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Unlike checkStartupData, an UNKNOWN answer or an exception only reports FAILED and leaves
     * the stored data and AppState untouched.
     */
    suspend fun checkUserDeviceForPage(): PageUserCheckResult {
        val preferences = readPreferences()
        val currentMail = preferences[AppPreferenceKeys.MAIL].orEmpty().trim()
        val currentApiToken = preferences[AppPreferenceKeys.API_TOKEN].orEmpty().trim()

        // A blank mail or token disconnects the user and skips the check. No request is sent.
        // A user without login is disconnected already: disconnecting again on every screen change
        // would drop the status of the own playlists' guide.
        if (currentMail.isBlank() || currentApiToken.isBlank()) {
            if (AppState.userState.value.isConnected) AppState.disconnectUser()
            return PageUserCheckResult.SKIPPED
        }

        return try {
            val userCheckResponse = checkUserDevice(
                currentApiToken = currentApiToken,
                currentMail = currentMail
            )

            when (userCheckResponse.result) {
                UserCheckResult.EXIST -> {
                    saveExistingUserData(
                        currentMail = currentMail,
                        currentApiToken = currentApiToken,
                        userCheckResponse = userCheckResponse
                    )

                    // Read after saveExistingUserData's edit, so the mediathek flag comes from
                    // what that edit left in the store. Only mediathekEnabled of the current
                    // startup result is replaced; the other flags keep their values.
                    val updatedPreferences = readPreferences()
                    AppState.setStartupCheckResult(
                        result = AppState.startupCheckResult.value.copy(
                            mediathekEnabled = isMediathekEnabled(updatedPreferences)
                        )
                    )

                    PageUserCheckResult.EXIST
                }

                UserCheckResult.NOT_EXIST -> {
                    // The server does not know this account, so the stored user data and the
                    // AppState login are wiped, as at startup.
                    clearInvalidUserData()
                    PageUserCheckResult.NOT_EXIST
                }

                UserCheckResult.UNKNOWN -> PageUserCheckResult.FAILED
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            PageUserCheckResult.FAILED
        }
    }

    /**
     * No try is needed here, because checkIptvData catches its own failures and returns false.
     */
    suspend fun checkIptvDataForPage(): PageIptvCheckResult {
        val preferences = readPreferences()
        val currentMail = preferences[AppPreferenceKeys.MAIL].orEmpty().trim()
        val currentApiToken = preferences[AppPreferenceKeys.API_TOKEN].orEmpty().trim()

        if (currentMail.isBlank() || currentApiToken.isBlank()) {
            return PageIptvCheckResult.SKIPPED
        }

        return if (checkIptvData(currentApiToken = currentApiToken, currentMail = currentMail)) {
            PageIptvCheckResult.SUCCESS
        } else {
            PageIptvCheckResult.FAILED
        }
    }

    /**
     * Two gates come before any request: a stored login, and a stored mediathek state of true.
     * Missing either yields SKIPPED, so SKIPPED alone does not say which gate failed.
     */
    suspend fun checkMediathekDataForPage(): PageMediathekCheckResult {
        val preferences = readPreferences()
        val currentMail = preferences[AppPreferenceKeys.MAIL].orEmpty().trim()
        val currentApiToken = preferences[AppPreferenceKeys.API_TOKEN].orEmpty().trim()

        if (currentMail.isBlank() || currentApiToken.isBlank()) {
            return PageMediathekCheckResult.SKIPPED
        }

        if (!isMediathekEnabled(preferences)) {
            return PageMediathekCheckResult.SKIPPED
        }

        return if (checkMediathekData(currentApiToken = currentApiToken, currentMail = currentMail)) {
            PageMediathekCheckResult.SUCCESS
        } else {
            PageMediathekCheckResult.FAILED
        }
    }

    /**
     * Classifies the answer. State ok with otp exist gives EXIST; state err with an otp starting
     * with not_exist gives NOT_EXIST; anything else, including missing fields, gives UNKNOWN.
     * Comparisons ignore case, so OK and Exist also match. Exceptions from the request propagate
     * to the callers, which catch them.
     */
    private suspend fun checkUserDevice(
        currentApiToken: String,
        currentMail: String
    ): UserDeviceCheckResponse {
        val responseJson = StartupApi.checkUserDevice(
            token = currentApiToken,
            email = currentMail
        )

        // optString with a default yields an empty string for absent keys, which then falls into
        // UNKNOWN.
        val state = responseJson.optString("state", "").trim()
        val otp = responseJson.optString("otp", "").trim()

        val result = when {
            state.equals("ok", ignoreCase = true) &&
                    otp.equals("exist", ignoreCase = true) -> {
                UserCheckResult.EXIST
            }

            state.equals("err", ignoreCase = true) &&
                    otp.startsWith("not_exist", ignoreCase = true) -> {
                UserCheckResult.NOT_EXIST
            }

            else -> UserCheckResult.UNKNOWN
        }

        // The account fields are copied whatever the result, each trimmed and empty when absent;
        // only the EXIST paths use them.
        return UserDeviceCheckResponse(
            result = result,
            devMail = responseJson.optString("dev_mail", "").trim(),
            devName = responseJson.optString("dev_name", "").trim(),
            devKdnr = responseJson.optString("dev_kdnr", "").trim(),
            devState = responseJson.optString("dev_state", "").trim(),
            devU18 = responseJson.optString("dev_u18", "").trim(),
            payUntil = responseJson.optString("pay_until", "").trim(),
            iptvKey = responseJson.optString("iptv_key", "").trim(),
            mediathekState = responseJson.optString("mediathek_state", "").trim()
        )
    }

    /**
     * Saves the account, then fetches IPTV data and, when the server's mediathek_state is true,
     * the Mediathek start page, reporting each as a step. Both fetches catch their own failures,
     * so a failed IPTV load does not stop the Mediathek step. The result reflects preferences
     * re-read after both writes.
     */
    private suspend fun handleExistingUser(
        currentMail: String,
        currentApiToken: String,
        userCheckResponse: UserDeviceCheckResponse,
        onStepChanged: (StartupCheckStep) -> Unit,
        onCheckCompleted: (StartupCheckStep) -> Unit
    ): StartupCheckResult {
        val saveMail = saveExistingUserData(
            currentMail = currentMail,
            currentApiToken = currentApiToken,
            userCheckResponse = userCheckResponse
        )

        // Taken from this response rather than from preferences, so a change on the server takes
        // effect in the same run.
        val mediathekEnabled = isMediathekStateEnabled(userCheckResponse.mediathekState)

        onStepChanged(StartupCheckStep.CHECK_IPTV_PLAYLIST)
        // Uses the mail that saveExistingUserData stored, which may be the server's dev_mail
        // rather than the locally read one.
        val iptvDataCached = checkIptvData(
            currentApiToken = currentApiToken,
            currentMail = saveMail
        )
        onCheckCompleted(StartupCheckStep.CHECK_IPTV_PLAYLIST)

        val mediathekDataCached = if (mediathekEnabled) {
            onStepChanged(StartupCheckStep.CHECK_MEDIATHEK)
            val mediathekResult = checkMediathekData(
                currentApiToken = currentApiToken,
                currentMail = saveMail
            )
            onCheckCompleted(StartupCheckStep.CHECK_MEDIATHEK)
            mediathekResult
        } else {
            // The step is marked done even when it is skipped, so progress can still reach 7 of 7.
            onCheckCompleted(StartupCheckStep.CHECK_MEDIATHEK)
            false
        }

        onStepChanged(StartupCheckStep.READ_UPDATED_DATA)
        val updatedPreferences = readPreferences()
        onCheckCompleted(StartupCheckStep.READ_UPDATED_DATA)

        return createStartupResult(
            preferences = updatedPreferences,
            userDeviceChecked = true,
            userExists = true,
            iptvDataCached = iptvDataCached,
            mediathekDataCached = mediathekDataCached
        )
    }

    /**
     * Persists the server's account data in a fixed order: AccountStorage, then the DataStore
     * edit, then AppState. Returns the mail that was actually saved.
     */
    private suspend fun saveExistingUserData(
        currentMail: String,
        currentApiToken: String,
        userCheckResponse: UserDeviceCheckResponse
    ): String {
        // The server's dev_mail wins; a blank dev_mail falls back to the mail read from local
        // storage.
        val saveMail = userCheckResponse.devMail.ifBlank { currentMail }

        val mediathekEnabled = isMediathekStateEnabled(userCheckResponse.mediathekState)

        AccountStorage.saveLogin(
            context = applicationContext,
            devMail = saveMail,
            devName = userCheckResponse.devName,
            devKdnr = userCheckResponse.devKdnr,
            devState = userCheckResponse.devState,
            devU18 = userCheckResponse.devU18,
            payUntil = userCheckResponse.payUntil,
            iptvKey = userCheckResponse.iptvKey,
            token = currentApiToken
        )

        applicationContext.appDataStore.edit { preferences ->
            applySaveExistingUserData(preferences, mediathekEnabled)
        }

        AppState.setUserConnected(
            email = saveMail,
            devName = userCheckResponse.devName,
            devKdnr = userCheckResponse.devKdnr,
            payUntil = userCheckResponse.payUntil
        )

        return saveMail
    }

    /**
     * Marks the user connected without a server answer, using the given mail and the stored
     * DEV_NAME, DEV_KDNR and PAY_UNTIL values; missing keys become empty strings.
     */
    private fun setConnectedUserFromPreferences(currentMail: String, preferences: Preferences) {
        AppState.setUserConnected(
            email = currentMail,
            devName = preferences[AppPreferenceKeys.DEV_NAME].orEmpty().trim(),
            devKdnr = preferences[AppPreferenceKeys.DEV_KDNR].orEmpty().trim(),
            payUntil = preferences[AppPreferenceKeys.PAY_UNTIL].orEmpty().trim()
        )
    }

    /**
     * Reads preferences after the wipe, so the result flags show what clearInvalidUserData left
     * behind.
     */
    private suspend fun handleMissingUser(
        onStepChanged: (StartupCheckStep) -> Unit,
        onCheckCompleted: (StartupCheckStep) -> Unit
    ): StartupCheckResult {
        onStepChanged(StartupCheckStep.CLEAR_INVALID_USER_DATA)
        clearInvalidUserData()
        val preferences = readPreferences()
        onCheckCompleted(StartupCheckStep.CLEAR_INVALID_USER_DATA)

        return createStartupResult(
            preferences = preferences,
            userDeviceChecked = true,
            userExists = false
        )
    }

    /**
     * Shared by startup and checkUserDeviceForPage for a NOT_EXIST answer. It removes the stored
     * account, then drops both the login and the cached startup result in AppState.
     */
    private suspend fun clearInvalidUserData() {
        AccountStorage.clearAllUserData(applicationContext)

        AppState.disconnectUser()
        AppState.resetStartupCheckResult()
    }

    /**
     * Stores the playlist data only when every required part is present, so a partial answer
     * writes nothing and earlier cached values stay. Returns whether the answer was complete;
     * exceptions are logged and give false.
     */
    private suspend fun checkIptvData(
        currentApiToken: String,
        currentMail: String
    ): Boolean {
        return try {
            val iptvResponse = StartupApi.checkIptvLists(
                token = currentApiToken,
                email = currentMail
            )

            val responseState = iptvResponse.optString("state", "").trim()
            val responseOtp = iptvResponse.optString("otp", "").trim()
            val responseU18 = iptvResponse.optString("dev_u18", "").trim()
            val responseIptvKey = iptvResponse.optString("iptv_key", "").trim()
            // The EPG URLs and dev_u18 are read but not required, so an empty EPG list still
            // counts as valid.
            val responseEpgUrlList = iptvResponse.readResponseUrlList("iptv_epg_url")
            val responseIptvServerUrlList = iptvResponse.readResponseUrlList("IPTV_SERVER_URL")
            val responseIptvLiveUrlLogik = iptvResponse.optString("iptv_live_url_logik", "").trim()
            val responseIptvArchivUrlLogik = iptvResponse.optString("iptv_archiv_url_logik", "").trim()
            val responseIptvLogoUrl = iptvResponse.optString("iptv_logo_url", "").trim()
            val responseIptvLandCode = iptvResponse.optJSONObject("iptv_land_code")
            val responseIptvLandTranslate = iptvResponse.optJSONObject("iptv_land_translate")
            val responseIptvGroupsTranslate = iptvResponse.optJSONObject("iptv_groups_translate")
            val responseIptvChannels = iptvResponse.optJSONObject("iptv_channels")

            // All eleven conditions must hold. For example, an answer with state ok but without
            // iptv_channels, or with IPTV_SERVER_URL as an empty array, is rejected.
            val validIptvList = responseState.equals("ok", ignoreCase = true) &&
                    responseOtp.equals("exist", ignoreCase = true) &&
                    responseIptvKey.isNotBlank() &&
                    responseIptvServerUrlList.isNotEmpty() &&
                    responseIptvLiveUrlLogik.isNotBlank() &&
                    responseIptvArchivUrlLogik.isNotBlank() &&
                    responseIptvLogoUrl.isNotBlank() &&
                    responseIptvLandCode != null &&
                    responseIptvLandTranslate != null &&
                    responseIptvGroupsTranslate != null &&
                    responseIptvChannels != null

            // The write happens inside the try, so a storage failure is also logged and returns
            // false.
            if (validIptvList) {
                applicationContext.appDataStore.edit { preferences ->
                    applyCheckIptvData(
                        preferences = preferences,
                        responseDevU18 = responseU18,
                        iptvKey = responseIptvKey,
                        iptvEpgUrls = responseEpgUrlList,
                        iptvServerUrls = responseIptvServerUrlList,
                        iptvLiveUrl = responseIptvLiveUrlLogik,
                        iptvArchivUrl = responseIptvArchivUrlLogik,
                        iptvLogoUrl = responseIptvLogoUrl,
                        iptvLandCode = responseIptvLandCode,
                        iptvLandTranslate = responseIptvLandTranslate,
                        iptvGroupsTranslate = responseIptvGroupsTranslate,
                        iptvChannels = responseIptvChannels
                    )
                }
            }

            validIptvList
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.e(CHECK_IPTV_LISTS_LOG_TAG, "check_iptv_lists ist fehlgeschlagen.", exception)
            false
        }
    }

    // Accepts either a JSON array of URLs or a single URL string.
    private fun JSONObject.readResponseUrlList(key: String): List<String> {
        val jsonArray = optJSONArray(key)

        if (jsonArray != null) {
            // Array entries are trimmed and blank ones dropped; for example [" a ", "", "b"]
            // becomes [a, b].
            return (0 until jsonArray.length())
                .map { index -> jsonArray.optString(index, "").trim() }
                .filter { url -> url.isNotBlank() }
        }

        // A plain value becomes a single entry. An absent key or a blank string gives an empty
        // list, which checkIptvData treats as invalid for the server URLs.
        val singleValue = optString(key, "").trim()

        return if (singleValue.isBlank()) {
            emptyList()
        } else {
            listOf(singleValue)
        }
    }

    /**
     * Unlike the startup path, this method neither writes the page to MEDIATHEK_LIST nor sets
     * AppState; it only returns the parsed page. Pages below 1 are raised to 1, so page 0 requests
     * page 1.
     */
    suspend fun loadMediathekStartPage(page: Int): MediathekPageLoadResult {
        val mediathekCredentials = readMediathekCredentialsOrNull()
            ?: return MediathekPageLoadResult.Skipped

        if (!mediathekCredentials.mediathekEnabled) {
            return MediathekPageLoadResult.Skipped
        }

        return try {
            val requestedPage = page.coerceAtLeast(1)

            val responseJson = StartupApi.checkMediathekLists(
                token = mediathekCredentials.apiToken,
                email = mediathekCredentials.email,
                page = requestedPage
            )

            parseMediathekItemsResponse(
                responseJson = responseJson,
                requestedPage = requestedPage,
                logContext = "check_mediathek_lists"
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            MediathekPageLoadResult.Failed
        }
    }

    /**
     * The answer is validated like a page but capped at its first five parsed items, and it
     * carries no paging.
     */
    suspend fun loadMediathekTopViews(): MediathekTopViewsLoadResult {
        val mediathekCredentials = readMediathekCredentialsOrNull()
            ?: return MediathekTopViewsLoadResult.Skipped

        if (!mediathekCredentials.mediathekEnabled) {
            return MediathekTopViewsLoadResult.Skipped
        }

        return try {
            val responseJson = StartupApi.checkMediathekTopViews(
                token = mediathekCredentials.apiToken,
                email = mediathekCredentials.email
            )

            val responseState = responseJson.optString("state", "").trim()
            val responseItems = responseJson.optJSONArray("items")

            if (!responseState.equals("ok", ignoreCase = true) || responseItems == null) {
                return MediathekTopViewsLoadResult.Failed
            }

            val parsedItems = MediathekStartParser.parseStartItems(responseJson).take(5)
            MediathekTopViewsLoadResult.Success(parsedItems)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            MediathekTopViewsLoadResult.Failed
        }
    }

    /**
     * Same checks and five-item cap as loadMediathekTopViews, against the popular endpoint.
     */
    suspend fun loadMediathekPopular(): MediathekPopularLoadResult {
        val mediathekCredentials = readMediathekCredentialsOrNull()
            ?: return MediathekPopularLoadResult.Skipped

        if (!mediathekCredentials.mediathekEnabled) {
            return MediathekPopularLoadResult.Skipped
        }

        return try {
            val responseJson = StartupApi.checkMediathekPopular(
                token = mediathekCredentials.apiToken,
                email = mediathekCredentials.email
            )

            val responseState = responseJson.optString("state", "").trim()
            val responseItems = responseJson.optJSONArray("items")

            if (!responseState.equals("ok", ignoreCase = true) || responseItems == null) {
                return MediathekPopularLoadResult.Failed
            }

            val parsedItems = MediathekStartParser.parseStartItems(responseJson).take(5)
            MediathekPopularLoadResult.Success(parsedItems)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            MediathekPopularLoadResult.Failed
        }
    }

    /**
     * A search term that is blank after trimming returns Skipped before credentials are read, so
     * no request is made.
     */
    suspend fun searchMediathekPage(
        value: String,
        page: Int
    ): MediathekPageLoadResult {
        val cleanSearchterm = value.trim()

        if (cleanSearchterm.isBlank()) {
            return MediathekPageLoadResult.Skipped
        }

        val mediathekCredentials = readMediathekCredentialsOrNull()
            ?: return MediathekPageLoadResult.Skipped

        if (!mediathekCredentials.mediathekEnabled) {
            return MediathekPageLoadResult.Skipped
        }

        return try {
            val requestedPage = page.coerceAtLeast(1)

            val responseJson = StartupApi.searchMediathek(
                token = mediathekCredentials.apiToken,
                email = mediathekCredentials.email,
                value = cleanSearchterm,
                page = requestedPage
            )

            parseMediathekItemsResponse(
                responseJson = responseJson,
                requestedPage = requestedPage,
                logContext = "get_mediathek_search"
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            MediathekPageLoadResult.Failed
        }
    }

    /**
     * Skipped only when term, orderBy and orderArt are all blank. Any one of them is enough to
     * send a request, and the blank ones are sent as empty strings.
     */
    suspend fun loadMediathekFilteredPage(
        value: String,
        page: Int,
        orderBy: String = "",
        orderArt: String = ""
    ): MediathekPageLoadResult {
        val cleanSearchterm = value.trim()
        val cleanOrderBy = orderBy.trim()
        val cleanOrderArt = orderArt.trim()

        if (
            cleanSearchterm.isBlank() &&
            cleanOrderBy.isBlank() &&
            cleanOrderArt.isBlank()
        ) {
            return MediathekPageLoadResult.Skipped
        }

        val mediathekCredentials = readMediathekCredentialsOrNull()
            ?: return MediathekPageLoadResult.Skipped

        if (!mediathekCredentials.mediathekEnabled) {
            return MediathekPageLoadResult.Skipped
        }

        return try {
            val requestedPage = page.coerceAtLeast(1)

            val responseJson = StartupApi.getMediathekData(
                token = mediathekCredentials.apiToken,
                email = mediathekCredentials.email,
                value = cleanSearchterm,
                page = requestedPage,
                orderBy = cleanOrderBy,
                orderArt = cleanOrderArt
            )

            parseMediathekItemsResponse(
                responseJson = responseJson,
                requestedPage = requestedPage,
                logContext = "get_mediathek_data"
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            MediathekPageLoadResult.Failed
        }
    }

    /**
     * Skipped means no login or mediathek disabled; Failed covers request errors and filter data
     * without any option.
     */
    sealed class MediathekFilterLoadResult {
        data class Success(val filterData: MediathekFilterData) : MediathekFilterLoadResult()
        object Failed : MediathekFilterLoadResult()
        object Skipped : MediathekFilterLoadResult()
    }

    suspend fun loadMediathekFilterData(): MediathekFilterLoadResult {
        val mediathekCredentials = readMediathekCredentialsOrNull()
            ?: return MediathekFilterLoadResult.Skipped

        if (!mediathekCredentials.mediathekEnabled) {
            return MediathekFilterLoadResult.Skipped
        }

        return try {
            val responseJson = StartupApi.getMediathekFilter(
                token = mediathekCredentials.apiToken,
                email = mediathekCredentials.email
            )

            val parsedFilterData = MediathekFilterParser.parseFilterData(responseJson)

            // A parse result with no options counts as a failure, so callers never get an empty
            // filter set as Success.
            if (parsedFilterData == null || !parsedFilterData.hasAnyOptions) {
                MediathekFilterLoadResult.Failed
            } else {
                MediathekFilterLoadResult.Success(parsedFilterData)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            MediathekFilterLoadResult.Failed
        }
    }

    /**
     * Failed also covers an id of zero or below, which is checked before credentials are read.
     */
    sealed class MediathekPostLoadResult {
        data class Success(val article: MediathekPostDetail) : MediathekPostLoadResult()
        object Failed : MediathekPostLoadResult()
        object Skipped : MediathekPostLoadResult()
    }

    /**
     * Ids of zero or below fail at once with Failed rather than Skipped, even when nobody is
     * logged in; for example -3 is coerced to 0 and rejected.
     */
    suspend fun loadMediathekPostData(id: Int): MediathekPostLoadResult {
        val requestedId = id.coerceAtLeast(0)

        if (requestedId <= 0) {
            return MediathekPostLoadResult.Failed
        }

        val mediathekCredentials = readMediathekCredentialsOrNull()
            ?: return MediathekPostLoadResult.Skipped

        if (!mediathekCredentials.mediathekEnabled) {
            return MediathekPostLoadResult.Skipped
        }

        return try {
            val responseJson = StartupApi.getMediathekPostData(
                token = mediathekCredentials.apiToken,
                email = mediathekCredentials.email,
                id = requestedId
            )

            val parsedArticle = MediathekPostParser.parsePostDetail(responseJson)

            if (parsedArticle == null) {
                MediathekPostLoadResult.Failed
            } else {
                MediathekPostLoadResult.Success(parsedArticle)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            MediathekPostLoadResult.Failed
        }
    }

    /**
     * Startup path for the Mediathek. It loads page 1 and, on success, caches the raw items
     * through the helper and publishes the parsed items to AppState. Any other result or an
     * exception returns false without touching AppState.
     */
    private suspend fun checkMediathekData(
        currentApiToken: String,
        currentMail: String
    ): Boolean {
        return try {
            val mediathekResult = tryLoadMediathekStartPageWithCredentials(
                currentApiToken = currentApiToken,
                currentMail = currentMail,
                page = 1
            )

            if (mediathekResult is MediathekPageLoadResult.Success) {
                AppState.setMediathekStartItems(mediathekResult.items)
                true
            } else {
                false
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Takes mail and token as arguments instead of reading them from preferences, so startup can
     * pass the mail it just saved.
     */
    private suspend fun tryLoadMediathekStartPageWithCredentials(
        currentApiToken: String,
        currentMail: String,
        page: Int
    ): MediathekPageLoadResult {
        val requestedPage = page.coerceAtLeast(1)

        val responseJson = StartupApi.checkMediathekLists(
            token = currentApiToken,
            email = currentMail,
            page = requestedPage
        )

        return parseMediathekItemsResponse(
            responseJson = responseJson,
            requestedPage = requestedPage,
            logContext = "check_mediathek_lists"
        ).also { result ->
            // The start list is kept as its JSON text, like the IPTV channel list, so that
            // hasMediathekList sees it.
            if (result is MediathekPageLoadResult.Success) {
                // items is non-null here because Success requires it; toString stores the array as
                // compact JSON text.
                applicationContext.appDataStore.edit { preferences ->
                    preferences[AppPreferenceKeys.MEDIATHEK_LIST] = responseJson.optJSONArray("items").toString()
                }
            }
        }
    }

    /**
     * Validation needs state ok and an items array; an empty array still passes and yields Success
     * with no items.
     */
    private fun parseMediathekItemsResponse(
        responseJson: JSONObject,
        requestedPage: Int,
        logContext: String
    ): MediathekPageLoadResult {
        val responseState = responseJson.optString("state", "").trim()
        val responseItems = responseJson.optJSONArray("items")

        if (!responseState.equals("ok", ignoreCase = true) || responseItems == null) {
            return MediathekPageLoadResult.Failed
        }

        // hasNextPage below compares this count with the threshold of 49: 50 items set it, exactly
        // 49 do not.
        val parsedItems = MediathekStartParser.parseStartItems(responseJson)

        // More items than the threshold means another page may follow.
        return MediathekPageLoadResult.Success(
            items = parsedItems,
            page = requestedPage.coerceAtLeast(1),
            hasNextPage = parsedItems.size > MEDIATHEK_PAGE_NEXT_THRESHOLD
        )
    }

    /**
     * Re-read on every call, so the loaders follow logins, logouts and mediathek changes made
     * since the last request. Returns null when mail or token is blank.
     */
    private suspend fun readMediathekCredentialsOrNull(): MediathekCredentials? {
        val preferences = readPreferences()
        val currentMail = preferences[AppPreferenceKeys.MAIL].orEmpty().trim()
        val currentApiToken = preferences[AppPreferenceKeys.API_TOKEN].orEmpty().trim()

        if (currentMail.isBlank() || currentApiToken.isBlank()) {
            return null
        }

        return MediathekCredentials(
            email = currentMail,
            apiToken = currentApiToken,
            mediathekEnabled = isMediathekEnabled(preferences)
        )
    }

    /**
     * Takes the current snapshot of the DataStore flow. Because edit completes only after the
     * write, a read after an edit sees the new values.
     */
    private suspend fun readPreferences(): Preferences {
        return applicationContext.appDataStore.data.first()
    }

    /**
     * Turns stored values into presence flags. isChecked is always true and the check flags
     * default to false, so each caller sets only what its path established.
     */
    private fun createStartupResult(
        preferences: Preferences,
        userDeviceChecked: Boolean = false,
        userExists: Boolean = false,
        iptvDataCached: Boolean = false,
        mediathekDataCached: Boolean = false,
        serverCheckFailed: Boolean = false
    ): StartupCheckResult {
        // hasMediathekList also needs this flag, so a list cached while the mediathek was enabled
        // reports false once it is disabled.
        val mediathekEnabled = isMediathekEnabled(preferences)

        return StartupCheckResult(
            isChecked = true,
            hasApiToken = hasText(preferences, AppPreferenceKeys.API_TOKEN),
            // The server sends the account name as one field, dev_name, which saveLogin stores
            // under DEV_NAME; nothing writes NAME or VNAME.
            hasName = hasText(preferences, AppPreferenceKeys.DEV_NAME),
            hasVname = hasText(preferences, AppPreferenceKeys.DEV_NAME),
            hasMail = hasText(preferences, AppPreferenceKeys.MAIL),
            hasPayUntil = hasText(preferences, AppPreferenceKeys.PAY_UNTIL),
            hasIptvKey = hasText(preferences, AppPreferenceKeys.IPTV_KEY),
            hasIptvEpgUrl = hasText(preferences, AppPreferenceKeys.IPTV_EPG_URL),
            hasIptvLiveUrl = hasText(preferences, AppPreferenceKeys.IPTV_LIVE_URL),
            hasIptvArchivUrl = hasText(preferences, AppPreferenceKeys.IPTV_ARCHIV_URL),
            hasIptvChannelList = hasText(preferences, AppPreferenceKeys.IPTV_CHANNELLIST),
            mediathekEnabled = mediathekEnabled,
            hasMediathekList = mediathekEnabled &&
                    hasText(preferences, AppPreferenceKeys.MEDIATHEK_LIST),
            userDeviceChecked = userDeviceChecked,
            userExists = userExists,
            iptvChecked = iptvDataCached,
            mediathekChecked = mediathekDataCached,
            serverCheckFailed = serverCheckFailed
        )
    }

    /**
     * Whitespace-only and missing values count as absent.
     */
    private fun hasText(
        preferences: Preferences,
        key: Preferences.Key<String>
    ): Boolean {
        return preferences[key].orEmpty().trim().isNotBlank()
    }

    private fun isMediathekEnabled(preferences: Preferences): Boolean {
        return isMediathekStateEnabled(preferences[AppPreferenceKeys.MEDIATHEK_STATE].orEmpty())
    }

    /**
     * Only the word true enables it, in any case and with surrounding spaces: " TRUE " does, "1"
     * or "yes" do not.
     */
    private fun isMediathekStateEnabled(value: String): Boolean {
        return value.trim().equals("true", ignoreCase = true)
    }

    /**
     * Counts progress against a plan that is chosen only after the user check. Completions
     * recorded earlier are kept and counted once the plan arrives.
     */
    private class StartupProgressTracker(
        private val onProgressChanged: (completedSteps: Int, totalSteps: Int) -> Unit
    ) {
        /**
         * A set, so completing a step twice counts once.
         */
        private val completedSteps = linkedSetOf<StartupCheckStep>()
        /**
         * Empty until resolvePlan is called, and nothing is published while it is empty.
         */
        private var checkPlan: List<StartupCheckStep> = emptyList()

        fun resolvePlan(newCheckPlan: List<StartupCheckStep>) {
            // distinct keeps a repeated step from inflating the total.
            checkPlan = newCheckPlan.distinct()
            publishProgress()
        }

        fun complete(step: StartupCheckStep) {
            completedSteps += step
            publishProgress()
        }

        // Reports how many steps of the current plan are already done.
        private fun publishProgress() {
            if (checkPlan.isEmpty()) {
                return
            }

            val totalSteps = checkPlan.size
            // Only completed steps that belong to the plan count. For example, a
            // CHECK_IPTV_PLAYLIST done before a switch to the four-step failure plan is ignored,
            // giving 3 of 4.
            val completedCount = checkPlan.count { step -> step in completedSteps }

            onProgressChanged(completedCount, totalSteps)
        }
    }

    /**
     * Snapshot of the login taken by readMediathekCredentialsOrNull; mediathekEnabled comes from
     * the stored state, not from the server.
     */
    private data class MediathekCredentials(
        val email: String,
        val apiToken: String,
        val mediathekEnabled: Boolean
    )

    /**
     * Trimmed fields of the device check answer; absent fields are empty strings.
     */
    private data class UserDeviceCheckResponse(
        val result: UserCheckResult,
        val devMail: String,
        val devName: String,
        val devKdnr: String,
        val devState: String,
        val devU18: String,
        val payUntil: String,
        val iptvKey: String,
        val mediathekState: String
    )

    /**
     * Three-way reading of that answer; UNKNOWN covers every combination not matched in
     * checkUserDevice.
     */
    private enum class UserCheckResult {
        EXIST,
        NOT_EXIST,
        UNKNOWN
    }

    private companion object {
        const val CHECK_IPTV_LISTS_LOG_TAG = "CHECK_IPTV_LISTS"
        /**
         * Compared with a strict greater-than, so a page needs at least 50 items to signal a next
         * page.
         */
        const val MEDIATHEK_PAGE_NEXT_THRESHOLD = 49
        const val MEDIATHEK_STATE_TRUE_VALUE = "true"
        const val MEDIATHEK_STATE_FALSE_VALUE = "false"
        const val LOGCAT_MESSAGE_CHUNK_SIZE = 3500

        /**
         * Each plan lists the steps its branch completes, and its size is the progress total: 3
         * for no login, 7 for an existing user, 5 for a missing user and 4 after a failed check.
         */
        val NO_LOGIN_CHECK_PLAN = listOf(
            StartupCheckStep.CHECK_NETWORK_AND_SERVER,
            StartupCheckStep.READ_LOCAL_DATA,
            StartupCheckStep.FINALIZING
        )

        /**
         * The mediathek step is included even when it is skipped, because handleExistingUser still
         * completes it.
         */
        val EXISTING_USER_CHECK_PLAN = listOf(
            StartupCheckStep.CHECK_NETWORK_AND_SERVER,
            StartupCheckStep.READ_LOCAL_DATA,
            StartupCheckStep.CHECK_USER_DEVICE,
            StartupCheckStep.CHECK_IPTV_PLAYLIST,
            StartupCheckStep.CHECK_MEDIATHEK,
            StartupCheckStep.READ_UPDATED_DATA,
            StartupCheckStep.FINALIZING
        )

        val MISSING_USER_CHECK_PLAN = listOf(
            StartupCheckStep.CHECK_NETWORK_AND_SERVER,
            StartupCheckStep.READ_LOCAL_DATA,
            StartupCheckStep.CHECK_USER_DEVICE,
            StartupCheckStep.CLEAR_INVALID_USER_DATA,
            StartupCheckStep.FINALIZING
        )

        /**
         * Shared by the UNKNOWN answer and the exception path of checkStartupData.
         */
        val FAILED_SERVER_CHECK_PLAN = listOf(
            StartupCheckStep.CHECK_NETWORK_AND_SERVER,
            StartupCheckStep.READ_LOCAL_DATA,
            StartupCheckStep.CHECK_USER_DEVICE,
            StartupCheckStep.FINALIZING
        )

        fun logLongDebugMessage(
            tag: String,
            label: String,
            message: String
        ) {
        }
    }

    /**
     * SKIPPED means no stored login; FAILED covers an unrecognised answer and any exception.
     */
    enum class PageUserCheckResult {
        EXIST,
        NOT_EXIST,
        SKIPPED,
        FAILED
    }

    /**
     * page is the requested page after values below 1 are raised to 1.
     */
    sealed class MediathekPageLoadResult {
        data class Success(
            val items: List<MediathekItem>,
            val page: Int,
            val hasNextPage: Boolean
        ) : MediathekPageLoadResult()

        object Failed : MediathekPageLoadResult()
        object Skipped : MediathekPageLoadResult()
    }

    /**
     * Success holds at most five items, because loadMediathekPopular caps them.
     */
    sealed class MediathekPopularLoadResult {
        data class Success(val items: List<MediathekItem>) : MediathekPopularLoadResult()
        object Failed : MediathekPopularLoadResult()
        object Skipped : MediathekPopularLoadResult()
    }

    /**
     * UNAVAILABLE covers both a missing network and an unreachable server.
     */
    enum class NetworkAndServerCheckResult {
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * SKIPPED only when mail or token is missing; FAILED when the answer is incomplete or the call
     * throws.
     */
    enum class PageIptvCheckResult {
        SUCCESS,
        SKIPPED,
        FAILED
    }

    /**
     * SKIPPED when logged out or when the stored mediathek state is not true.
     */
    enum class PageMediathekCheckResult {
        SUCCESS,
        SKIPPED,
        FAILED
    }

    /**
     * Success holds at most five items, because loadMediathekTopViews caps them.
     */
    sealed class MediathekTopViewsLoadResult {
        data class Success(val items: List<MediathekItem>) : MediathekTopViewsLoadResult()
        object Failed : MediathekTopViewsLoadResult()
        object Skipped : MediathekTopViewsLoadResult()
    }
}
