package eu.zallerex.tvplayer

import android.content.Context
import androidx.datastore.preferences.core.edit
import eu.zallerex.tvplayer.ui.theme.AppThemeMode
import kotlinx.coroutines.flow.first

/**
 * Persists app-wide settings: the theme mode and the EPG update schedule.
 */
object AppSettingsStorage {

    suspend fun readThemeMode(context: Context): AppThemeMode {
        return context.applicationContext.appDataStore.data
            .first()[AppPreferenceKeys.THEME_MODE]
            .orEmpty()
            .trim()
            .toAppThemeModeOrDefault()
    }

    suspend fun saveThemeMode(context: Context, themeMode: AppThemeMode) {
        context.applicationContext.appDataStore.edit { preferences ->
            preferences[AppPreferenceKeys.THEME_MODE] = themeMode.name
        }
    }

    /**
     * Persists the selected theme before publishing it to [AppState].
     */
    suspend fun saveAndApplyThemeMode(context: Context, themeMode: AppThemeMode) {
        // Saving first means a failed write leaves AppState unchanged.
        saveThemeMode(context, themeMode)
        AppState.setThemeMode(themeMode)
    }

    /**
     * Restores the persisted theme and publishes it to [AppState].
     */
    suspend fun loadAndApplyThemeMode(context: Context) {
        AppState.setThemeMode(readThemeMode(context))
    }

    /**
     * Matching ignores case, and an empty or unknown stored value yields DARK.
     */
    private fun String.toAppThemeModeOrDefault(): AppThemeMode = when {
        equals("LIGHT", ignoreCase = true) -> AppThemeMode.LIGHT
        equals("DARK", ignoreCase = true) -> AppThemeMode.DARK
        else -> AppThemeMode.DARK
    }

    /**
     * EPG update intervals, in days, that can be stored.
     */
    const val DEFAULT_EPG_UPDATE_INTERVAL_DAYS = 5
    val SUPPORTED_EPG_UPDATE_INTERVAL_DAYS = listOf(3, 5, 7)

    suspend fun readEpgUpdateIntervalDays(context: Context): Int {
        val savedDays = context.applicationContext.appDataStore.data
            .first()[AppPreferenceKeys.EPG_UPDATE_INTERVAL_DAYS]
        // A stored value outside the supported list, such as 4, falls back to the default of 5
        // days.
        return savedDays
            ?.takeIf { it in SUPPORTED_EPG_UPDATE_INTERVAL_DAYS }
            ?: DEFAULT_EPG_UPDATE_INTERVAL_DAYS
    }

    suspend fun saveEpgUpdateIntervalDays(context: Context, intervalDays: Int) {
        // Throws IllegalArgumentException for any interval not in the supported list, so only 3, 5
        // or 7 are ever written.
        require(intervalDays in SUPPORTED_EPG_UPDATE_INTERVAL_DAYS)
        context.applicationContext.appDataStore.edit { preferences ->
            preferences[AppPreferenceKeys.EPG_UPDATE_INTERVAL_DAYS] = intervalDays
        }
    }

    /**
     * Returns the epoch-millis timestamp of the most recent successful EPG update
     * for [source]. Returns `0L` when no update has been recorded.
     */
    suspend fun readLastSuccessfulEpgUpdateEpochMillis(
        context: Context,
        source: EpgStorage.EpgDataSource
    ): Long {
        val preferences = context.applicationContext.appDataStore.data.first()
        // Negative stored values are clamped to 0, which callers treat as "no update recorded".
        return preferences[lastSuccessfulUpdateKey(source)]?.coerceAtLeast(0L) ?: 0L
    }

    /**
     * Reads the timestamp for the active source and falls back to the legacy
     * global timestamp when the source has none.
     */
    suspend fun readLastSuccessfulEpgUpdateEpochMillis(context: Context): Long {
        val source = activeEpgSource(context)
        // Zero means the active source has nothing stored, so the legacy global key is consulted.
        readLastSuccessfulEpgUpdateEpochMillis(context, source)
            .takeIf { savedAt -> savedAt > 0L }
            ?.let { return it }

        return context.applicationContext.appDataStore.data
            .first()[AppPreferenceKeys.EPG_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS]
            ?.coerceAtLeast(0L)
            ?: 0L
    }

    /**
     * Returns the planned epoch millis of the next EPG update for [source], or
     * `0L` when none is stored.
     */
    suspend fun readNextPlannedEpgUpdateEpochMillis(
        context: Context,
        source: EpgStorage.EpgDataSource
    ): Long {
        val preferences = context.applicationContext.appDataStore.data.first()
        return preferences[nextPlannedUpdateKey(source)]?.coerceAtLeast(0L) ?: 0L
    }

    /**
     * Persists a successful update for [source] together with the planned
     * next update epoch, and mirrors the update time into the legacy global key.
     */
    suspend fun saveSuccessfulEpgUpdateSchedule(
        context: Context,
        source: EpgStorage.EpgDataSource,
        updatedAtEpochMillis: Long = System.currentTimeMillis(),
        nextPlannedUpdateEpochMillis: Long
    ) {
        // Both timestamps must be positive because 0 is read back as "none stored".
        require(updatedAtEpochMillis > 0L)
        require(nextPlannedUpdateEpochMillis > 0L)
        context.applicationContext.appDataStore.edit { preferences ->
            preferences[lastSuccessfulUpdateKey(source)] = updatedAtEpochMillis
            preferences[nextPlannedUpdateKey(source)] = nextPlannedUpdateEpochMillis
            // The legacy global key mirrors the update time so the source-less reader still finds
            // it.
            preferences[AppPreferenceKeys.EPG_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS] = updatedAtEpochMillis
        }
    }

    /**
     * Records the most recent successful EPG update for the active source and
     * in the legacy global key.
     */
    suspend fun saveLastSuccessfulEpgUpdateEpochMillis(
        context: Context,
        updatedAtEpochMillis: Long = System.currentTimeMillis()
    ) {
        require(updatedAtEpochMillis > 0L)
        // The source is resolved before the edit, so the timestamp goes to the source active at
        // call time.
        val source = activeEpgSource(context)
        context.applicationContext.appDataStore.edit { preferences ->
            preferences[lastSuccessfulUpdateKey(source)] = updatedAtEpochMillis
            preferences[AppPreferenceKeys.EPG_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS] = updatedAtEpochMillis
        }
    }

    /**
     * Returns whether the scheduled EPG update for [source] is currently due.
     * A missing timestamp or a non-positive current time means due.
     */
    suspend fun isEpgUpdateDue(
        context: Context,
        source: EpgStorage.EpgDataSource,
        currentTimeEpochMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // A non-positive clock reading cannot be compared with stored times, so it counts as due.
        if (currentTimeEpochMillis <= 0L) return true
        val lastSuccessfulUpdateEpochMillis = readLastSuccessfulEpgUpdateEpochMillis(context, source)
        if (lastSuccessfulUpdateEpochMillis <= 0L) return true
        // Long factors keep the product from overflowing Int. For 5 days the interval is 5 *
        // 86,400,000 = 432,000,000 ms, so an update at 1,000 ms is due from 432,001,000 ms.
        val dueAtEpochMillis = lastSuccessfulUpdateEpochMillis +
            readEpgUpdateIntervalDays(context) * 24L * 60L * 60L * 1_000L
        return currentTimeEpochMillis >= dueAtEpochMillis
    }

    suspend fun isEpgUpdateDue(
        context: Context,
        currentTimeEpochMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val source = activeEpgSource(context)
        return isEpgUpdateDue(context, source, currentTimeEpochMillis)
    }

    private suspend fun activeEpgSource(context: Context): EpgStorage.EpgDataSource {
        // Each channel list source maps to the EPG source of the same kind.
        return when (IptvStorage.readChannelListSource(context.applicationContext)) {
            IptvStorage.ChannelListSource.SERVER -> EpgStorage.EpgDataSource.SERVER
            IptvStorage.ChannelListSource.LOCAL -> EpgStorage.EpgDataSource.LOCAL
        }
    }

    private fun lastSuccessfulUpdateKey(source: EpgStorage.EpgDataSource) = when (source) {
        EpgStorage.EpgDataSource.SERVER -> AppPreferenceKeys.EPG_SERVER_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS
        EpgStorage.EpgDataSource.LOCAL -> AppPreferenceKeys.EPG_LOCAL_LAST_SUCCESSFUL_UPDATE_EPOCH_MILLIS
    }

    private fun nextPlannedUpdateKey(source: EpgStorage.EpgDataSource) = when (source) {
        EpgStorage.EpgDataSource.SERVER -> AppPreferenceKeys.EPG_SERVER_NEXT_PLANNED_UPDATE_EPOCH_MILLIS
        EpgStorage.EpgDataSource.LOCAL -> AppPreferenceKeys.EPG_LOCAL_NEXT_PLANNED_UPDATE_EPOCH_MILLIS
    }
}
