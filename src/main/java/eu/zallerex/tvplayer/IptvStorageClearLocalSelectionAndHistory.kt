/*
 * Removes the remembered country, channel, list mode and recent-channel history from a preferences
 * edit, leaving stored favorites untouched.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearLocalSelectionAndHistory(preferences: MutablePreferences) {
    preferences.remove(AppPreferenceKeys.IPTV_LAST_SELECTED_COUNTRY)
    preferences.remove(AppPreferenceKeys.IPTV_LAST_SELECTED_CHANNEL)
    preferences.remove(AppPreferenceKeys.IPTV_LAST_CHANNEL_LIST_MODE)
    preferences.remove(AppPreferenceKeys.IPTV_RECENT_CHANNELS)
}
