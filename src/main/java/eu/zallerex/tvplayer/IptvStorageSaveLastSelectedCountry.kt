/*
 * Stores the given country key as the last selected country and leaves other keys unchanged.
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveLastSelectedCountry(preferences: MutablePreferences, cleanCountryKey: String) {
    preferences[AppPreferenceKeys.IPTV_LAST_SELECTED_COUNTRY] = cleanCountryKey
}
