/*
 * Performs a full reset of the app's user data from a suspend call. If the user is connected and
 * both a mail and a token are stored, it first tries a remote logout with a time limit. It then
 * clears persisted account, IPTV, playlist, favourite and EPG data along with in-memory app state,
 * resets the home screen's Compose states and bumps two reload counters. All of this runs in an
 * async child of the given scope, and invoke waits for it to finish.
 */
package eu.zallerex.tvplayer

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class AppResetAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val userState: MutableState<UserState>,
    private val hasActiveEpgSource: MutableState<Boolean>,
    private val hasActiveIptvContent: MutableState<Boolean>,
    private val hasActiveMediathekContent: MutableState<Boolean>,
    private val homeRecentIptvItems: MutableState<List<HomeRecentIptvItem>>,
    private val homeRecentIptvLoading: MutableState<Boolean>,
    private val homeMediathekItems: MutableState<List<MediathekItem>>,
    private val homeRequestedIptvCountryKey: MutableState<String?>,
    private val homeRequestedIptvChannelId: MutableState<String?>,
    private val homeRequestedIptvChannelListMode: MutableState<String?>,
    private val iptvReloadRequest: MutableIntState,
    private val homeReloadRequest: MutableIntState
) {
    suspend operator fun invoke() {
        // Fehler werden als Ergebnis zurückgegeben, damit der umgebende Scope nicht abgebrochen wird.
        val resetFailure = scope.async<Exception?> {
            try {
                // The remote logout is only tried for a connected user; otherwise the block goes
                // straight to local clearing.
                if (userState.value.isConnected) {
                    // Die serverseitige Abmeldung ist optional; Fehler brechen das lokale Zurücksetzen nicht ab.
                    try {
                        val appContext = context.applicationContext
                        // first() reads a single snapshot of the DataStore preferences instead of
                        // collecting updates.
                        val storedPreferences = appContext.appDataStore.data.first()
                        val mail = storedPreferences[AppPreferenceKeys.MAIL].orEmpty().trim()
                        val token = storedPreferences[AppPreferenceKeys.API_TOKEN].orEmpty().trim()

                        // A missing or whitespace-only mail or token skips the logout entirely,
                        // because orEmpty().trim() turns both cases into a blank string.
                        if (mail.isNotBlank() && token.isNotBlank()) {
                            // After 10_000 ms withTimeoutOrNull cancels remoteLogout and returns
                            // null, so a hanging server delays the reset by at most 10 seconds,
                            // and a timeout is neither logged nor treated as a failure.
                            withTimeoutOrNull(10_000L) {
                                remoteLogout(mail, token)
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(
                            "AppReset",
                            "Gerät konnte beim Zurücksetzen nicht am Server abgemeldet werden. Lokales Zurücksetzen wird fortgesetzt.",
                            e
                        )
                    }
                }

                // These local steps run one after another: an exception in any of them skips every
                // later step, including the UI state resets below, and becomes the returned
                // failure.
                AppState.disconnectUser()
                AppState.resetStartupCheckResult()
                AccountStorage.clearAllUserData(context)
                IptvStorage.clearLocalUserData(context)
                LocalIptvPlaylistRepository.clearAll(context)
                MediathekFavoriteStorage(context).clearAll()

                EpgStorage.clearAllEpgData(
                    context = context,
                    reason = EpgStorage.FullClearReason.FULL_APP_DATA_RESET
                )
                AppState.resetEpgDataStatus()
                AppState.clearMediathekListState()

                // The Compose states are reset directly so the home screen shows empty content at
                // once instead of waiting for a reload.
                hasActiveEpgSource.value = false
                hasActiveIptvContent.value = false
                hasActiveMediathekContent.value = false
                homeRecentIptvItems.value = emptyList()
                homeRecentIptvLoading.value = false
                homeMediathekItems.value = emptyList()
                homeRequestedIptvCountryKey.value = null
                homeRequestedIptvChannelId.value = null
                homeRequestedIptvChannelListMode.value = null
                // The counters are incremented rather than assigned, so every reset produces a new
                // value (for example, 3 becomes 4) that observers keyed on it can react to.
                iptvReloadRequest.intValue += 1
                homeReloadRequest.intValue += 1
                Log.i("AppReset", "App wurde auf Werkseinstellungen zurückgesetzt.")
                // A null result means success, and invoke then returns normally.
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e
            }
        }
        // await suspends until the block ends, and a returned exception is rethrown in the
        // caller's coroutine.
        resetFailure.await()?.let { throw it }
    }
}
