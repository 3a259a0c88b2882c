/*
 * Holds one settings screen's display text, target component and optional settings action.
 */
package eu.zallerex.tvplayer

import android.content.ComponentName

internal data class InstalledSettingsEntry(
    val key: String,
    val title: String,
    val subtitle: String,
    val componentName: ComponentName,
    val settingsAction: String?,
)
