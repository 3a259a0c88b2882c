/*
 * Wipes locally stored IPTV user data and playlists, resets the home screen's recent-IPTV and
 * requested-channel state, and increments reload counters so observers refresh. It then marks the
 * user connected and the startup check as fully passed, and finally increments the settings focus
 * counter.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun clearIptvAndHomeData(
    context: Context,
    email: String,
    homeRecentIptvItems: MutableState<List<HomeRecentIptvItem>>,
    homeRecentIptvLoading: MutableState<Boolean>,
    homeRequestedIptvCountryKey: MutableState<String?>,
    homeRequestedIptvChannelId: MutableState<String?>,
    homeRequestedIptvChannelListMode: MutableState<String?>,
    iptvReloadRequest: MutableIntState,
    homeReloadRequest: MutableIntState,
    settingsFocusReturnRequest: MutableIntState
) {
    try {
        IptvStorage.clearLocalUserData(context)
        LocalIptvPlaylistRepository.clearAll(context)
        // If either clear call throws, these resets and reload increments are skipped, but the
        // code after the try still runs.
        homeRecentIptvItems.value = emptyList()
        homeRecentIptvLoading.value = false
        homeRequestedIptvCountryKey.value = null
        homeRequestedIptvChannelId.value = null
        homeRequestedIptvChannelListMode.value = null
        iptvReloadRequest.intValue += 1
        homeReloadRequest.intValue += 1
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being swallowed by the
        // generic catch below.
        throw error
    } catch (error: Exception) {
        // Cleanup failures are ignored; the connected state below is applied regardless.
    }

    AppState.setUserConnected(email)
    AppState.setStartupCheckResult(
        AppState.startupCheckResult.value.copy(
            isChecked = true,
            hasApiToken = true,
            hasMail = true,
            userDeviceChecked = true,
            userExists = true,
            iptvChecked = true,
            mediathekChecked = true
        )
    )
    settingsFocusReturnRequest.intValue += 1
}
