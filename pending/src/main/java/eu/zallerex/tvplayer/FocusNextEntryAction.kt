/*
 * Moves focus to the installed settings entry after the one at index, finding its requester
 * through the entry's key.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class FocusNextEntryAction(
    private val index: Int,
    private val installedSettingsEntries: MutableState<List<InstalledSettingsEntry>>,
    private val appFocusRequesters: Map<String, FocusRequester>,
) : Function0<Boolean> {

    override operator fun invoke(): Boolean {
        val focusRequester: FocusRequester? = installedSettingsEntries.value.getOrNull(index + 1)?.key
            ?.let { appFocusRequesters[it] }
        // Returns false when there is no next entry or its key has no requester.
        return focusRequester?.let { requestDeviceSettingsFocusSafely(it) } ?: false
    }
}
