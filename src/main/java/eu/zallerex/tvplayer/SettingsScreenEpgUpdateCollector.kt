/*
 * Copies the last successful EPG update time from each emitted Preferences snapshot into the given
 * Compose state.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsScreenEpgUpdateCollector(
    private val lastSuccessfulEpgUpdateEpochMillis: MutableState<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        // A missing key or a negative value yields 0, e.g. -5 becomes 0.
        lastSuccessfulEpgUpdateEpochMillis.value =
            (preferences[AppPreferenceKeys.EPG_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS] ?: 0L).coerceAtLeast(0L)
    }
}
