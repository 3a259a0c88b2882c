/*
 * Clears the last selected country, channel and list mode, the recent-channel history and the
 * favorite channels from one preferences edit.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearLocalUserData(preferences: MutablePreferences) {
    preferences.remove(AppPreferenceKeys.IPTV_LAST_SELECTED_COUNTRY)
    preferences.remove(AppPreferenceKeys.IPTV_LAST_SELECTED_CHANNEL)
    preferences.remove(AppPreferenceKeys.IPTV_LAST_CHANNEL_LIST_MODE)
    preferences.remove(AppPreferenceKeys.IPTV_RECENT_CHANNELS)
    // Favorites are the one key this clears that clearLocalSelectionAndHistory keeps.
    preferences.remove(AppPreferenceKeys.IPTV_FAVORITE_CHANNELS)
}
