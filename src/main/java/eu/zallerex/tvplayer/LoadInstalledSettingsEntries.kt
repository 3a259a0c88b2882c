/*
 * Loads the installed settings entries through findInstalledSettingsEntries using context.
 */
package eu.zallerex.tvplayer

import android.content.Context

internal suspend fun loadInstalledSettingsEntries(context: Context): List<InstalledSettingsEntry> {
    return findInstalledSettingsEntries(context)
}
