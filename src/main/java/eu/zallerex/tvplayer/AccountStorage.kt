/*
 * Keeps the login in the app's preferences DataStore. saveLogin writes eight trimmed values,
 * clearLogin removes the same eight keys, and clearAllUserData removes each key in
 * AppPreferenceKeys.USER_DATA_KEYS.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.datastore.preferences.core.edit

object AccountStorage {
    suspend fun saveLogin(
        context: Context,
        devMail: String,
        devName: String,
        devKdnr: String,
        devState: String,
        devU18: String,
        payUntil: String,
        iptvKey: String,
        token: String,
    ) {
        // Values are trimmed before saving, so " abc " is stored as "abc".
        val mail = devMail.trim()
        val name = devName.trim()
        val kdnr = devKdnr.trim()
        val state = devState.trim()
        val u18 = devU18.trim()
        val until = payUntil.trim()
        val key = iptvKey.trim()
        val apiToken = token.trim()
        // All eight keys are written in one edit block, so they land together in one transaction
        // and readers never see half a login.
        context.applicationContext.appDataStore.edit { preferences ->
            preferences[AppPreferenceKeys.MAIL] = mail
            preferences[AppPreferenceKeys.DEV_NAME] = name
            preferences[AppPreferenceKeys.DEV_KDNR] = kdnr
            preferences[AppPreferenceKeys.DEV_STATE] = state
            preferences[AppPreferenceKeys.DEV_U18] = u18
            preferences[AppPreferenceKeys.PAY_UNTIL] = until
            preferences[AppPreferenceKeys.IPTV_KEY] = key
            preferences[AppPreferenceKeys.API_TOKEN] = apiToken
        }
    }

    /**
     * Removing an absent key does nothing, so calling this when nobody is logged in has no effect.
     */
    suspend fun clearLogin(context: Context) {
        context.applicationContext.appDataStore.edit { preferences ->
            preferences.remove(AppPreferenceKeys.MAIL)
            preferences.remove(AppPreferenceKeys.DEV_NAME)
            preferences.remove(AppPreferenceKeys.DEV_KDNR)
            preferences.remove(AppPreferenceKeys.DEV_STATE)
            preferences.remove(AppPreferenceKeys.DEV_U18)
            preferences.remove(AppPreferenceKeys.PAY_UNTIL)
            preferences.remove(AppPreferenceKeys.IPTV_KEY)
            preferences.remove(AppPreferenceKeys.API_TOKEN)
        }
    }

    /**
     * Keys not in USER_DATA_KEYS are kept. The removals happen in one edit, so they apply
     * together.
     */
    suspend fun clearAllUserData(context: Context) {
        context.applicationContext.appDataStore.edit { preferences ->
            AppPreferenceKeys.USER_DATA_KEYS.forEach(preferences::remove)
        }
    }
}
