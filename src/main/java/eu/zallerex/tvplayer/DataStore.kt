/*
 * Gives every Context one shared Preferences DataStore, backed by the named preferences file.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "zallerex_preferences")
