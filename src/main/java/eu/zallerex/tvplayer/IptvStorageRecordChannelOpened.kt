/*
 * Records an opened channel in a preferences edit by saving it as the last selection with its
 * country and list mode, and by adding it to the recent-channel history.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun recordChannelOpened(preferences: MutablePreferences, isAdultEntry: Boolean, cleanCountryKey: String, cleanChannel: IptvChannel, cleanChannelListMode: String, newRecentChannel: IptvRecentChannel) {
    // Adult entries are purged from the stored history on every call, even when the new channel is
    // not adult.
    val recent = preferences[AppPreferenceKeys.IPTV_RECENT_CHANNELS].orEmpty()
        .let { IptvStorage.parseRecentChannels(it).filterNot { recent -> with(IptvStorage) { recent.isAdultRecentChannel() } } }
    // An adult channel is kept out of the history, yet still becomes the last selection below.
    val updatedRecent = if (isAdultEntry) {
        recent
    } else {
        // Newest first, without duplicates, keeping at most 5 entries
        (listOf(newRecentChannel) + recent.filterNot { it.channelId == cleanChannel.channelId })
                .take(5)
    }
    preferences[AppPreferenceKeys.IPTV_LAST_SELECTED_COUNTRY] = cleanCountryKey
    preferences[AppPreferenceKeys.IPTV_LAST_SELECTED_CHANNEL] = IptvStorage.channelToJson(cleanChannel).toString()
    preferences[AppPreferenceKeys.IPTV_LAST_CHANNEL_LIST_MODE] = cleanChannelListMode
    preferences[AppPreferenceKeys.IPTV_RECENT_CHANNELS] = IptvStorage.recentChannelsToJson(updatedRecent).toString()
}
