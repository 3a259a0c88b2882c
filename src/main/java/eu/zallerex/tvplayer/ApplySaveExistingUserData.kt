/*
 * Stores the mediathek flag for an existing user as the string "true" or "false".
 */
package eu.zallerex.tvplayer

import androidx.datastore.preferences.core.MutablePreferences

internal fun applySaveExistingUserData(
    preferences: MutablePreferences,
    mediathekEnabled: Boolean
) {
    preferences[AppPreferenceKeys.MEDIATHEK_STATE] = if (mediathekEnabled) "true" else "false"
    // Disabling also removes the stored mediathek list.
    if (!mediathekEnabled) {
        preferences.remove(AppPreferenceKeys.MEDIATHEK_LIST)
    }
}
