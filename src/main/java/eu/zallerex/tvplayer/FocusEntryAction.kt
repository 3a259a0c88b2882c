/*
 * Moves focus to the row above an installed settings entry. Index 0 goes to the system settings
 * button, and any other index goes to the entry at index - 1.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class FocusEntryAction(
    private val index: Int,
    private val systemSettingsFocusRequester: FocusRequester,
    private val appFocusRequesters: Map<String, FocusRequester>,
    private val installedSettingsEntries: MutableState<List<InstalledSettingsEntry>>,
) : Function0<Boolean> {

    override operator fun invoke(): Boolean {
        // The first entry moves focus back to the system settings button
        if (index == 0) {
            return requestDeviceSettingsFocusSafely(systemSettingsFocusRequester)
        }
        // Index must be at most the list size; for index 2 this reads entry 1.
        val entry = installedSettingsEntries.value[index - 1]
        val focusRequester: FocusRequester? = appFocusRequesters[entry.key]
        return focusRequester?.let { requestDeviceSettingsFocusSafely(it) } ?: false
    }
}
