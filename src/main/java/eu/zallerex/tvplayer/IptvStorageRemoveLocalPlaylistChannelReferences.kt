/*
 * Drops channels whose id starts with a given prefix, ignoring case, from the recent list and the
 * favorites, and forgets the last selection when it matches.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONObject

internal suspend fun removeLocalPlaylistChannelReferences(preferences: MutablePreferences, channelIdPrefix: String) {
    val prefix = channelIdPrefix
    // An empty prefix matches every id, so both lists are emptied.
    val updatedRecent = IptvStorage.parseRecentChannels(preferences[AppPreferenceKeys.IPTV_RECENT_CHANNELS].orEmpty())
        .filterNot { it.channelId.startsWith(prefix, ignoreCase = true) }
    // Both lists are rewritten even when nothing matched.
    preferences[AppPreferenceKeys.IPTV_RECENT_CHANNELS] = IptvStorage.recentChannelsToJson(updatedRecent).toString()
    val updatedFavorites = IptvStorage.parseFavoriteChannels(preferences[AppPreferenceKeys.IPTV_FAVORITE_CHANNELS].orEmpty())
        .filterNot { it.channelId.startsWith(prefix, ignoreCase = true) }
    preferences[AppPreferenceKeys.IPTV_FAVORITE_CHANNELS] = IptvStorage.favoriteChannelsToJson(updatedFavorites).toString()
    // A blank, missing or unparsable stored channel yields null, and the selection is then kept.
    val lastChannel = preferences[AppPreferenceKeys.IPTV_LAST_SELECTED_CHANNEL]?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
        runCatching { IptvStorage.parseChannel(JSONObject(raw)) }.getOrNull()
    }
    // The country and list mode are removed together with the channel, so all three selection keys
    // are cleared as a group.
    if (lastChannel?.channelId?.startsWith(prefix, ignoreCase = true) == true) {
        preferences.remove(AppPreferenceKeys.IPTV_LAST_SELECTED_COUNTRY)
        preferences.remove(AppPreferenceKeys.IPTV_LAST_SELECTED_CHANNEL)
        preferences.remove(AppPreferenceKeys.IPTV_LAST_CHANNEL_LIST_MODE)
    }
}
