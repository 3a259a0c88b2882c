/*
 * Wipes stored account data, local IPTV playlists and EPG data, then clears EPG status and the
 * home screen's IPTV selection and loading state, and finally bumps two reload counters.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/*
 * Resets all local user data, playlists and EPG without resetting the StartupCheck result.
 */
private suspend fun resetAllAppData(
    context: Context,
    hasActiveEpgSource: MutableState<Boolean>,
    homeRecentIptvItems: MutableState<List<HomeRecentIptvItem>>,
    homeRecentIptvLoading: MutableState<Boolean>,
    homeRequestedIptvCountryKey: MutableState<String?>,
    homeRequestedIptvChannelId: MutableState<String?>,
    homeRequestedIptvChannelListMode: MutableState<String?>,
    iptvReloadRequest: MutableIntState,
    homeReloadRequest: MutableIntState
) {
    AccountStorage.clearAllUserData(context)
    LocalIptvPlaylistRepository.clearAll(context)
    EpgStorage.clearAllEpgData(context, EpgStorage.FullClearReason.FULL_APP_DATA_RESET)
    AppState.resetEpgDataStatus()
    hasActiveEpgSource.value = false
    homeRecentIptvItems.value = emptyList()
    homeRecentIptvLoading.value = false
    homeRequestedIptvCountryKey.value = null
    homeRequestedIptvChannelId.value = null
    homeRequestedIptvChannelListMode.value = null
    // Incrementing rather than assigning a fixed value gives these counters a new value on every
    // reset, so Compose readers of them see a change each time.
    iptvReloadRequest.value += 1
    homeReloadRequest.value += 1
}
