/*
 * When invoked, reports the entry's key through onExternalSettingsOpen and then opens that entry
 * with context.
 */
package eu.zallerex.tvplayer

import android.content.Context

internal class OpenInstalledEntryAction(
    private val onExternalSettingsOpen: (String) -> Unit,
    private val entry: InstalledSettingsEntry,
    private val context: Context,
) : Function0<Unit> {

    override operator fun invoke() {
        onExternalSettingsOpen(entry.key)
        openInstalledSettingsEntry(context, entry)
    }
}
