/*
 * Renders one row of a lazy list of installed settings entries when called as an operator, as
 * instance(scope, index). It looks up the entry and its focus requester, then builds a
 * DeviceSettingsButton wired to action objects. Those actions share focusedIndex,
 * installedSettingsEntries and the appFocusRequesters map, so focus tracking, removal and
 * system-settings navigation all act on the same state the list is built from.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/**
 * items is the list captured at construction, while installedSettingsEntries is the mutable state
 * handed to the remove and system-settings actions.
 */
class DeviceSettingsItemContent(
    private val items: List<InstalledSettingsEntry>,
    private val appFocusRequesters: Map<String, FocusRequester>,
    private val focusedIndex: MutableIntState,
    private val systemSettingsFocusRequester: FocusRequester,
    private val installedSettingsEntries: MutableState<List<InstalledSettingsEntry>>,
    private val onExternalSettingsOpen: (InstalledSettingsEntry) -> Unit,
    private val context: Context
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or this throws IndexOutOfBoundsException.
        val entry = items[index]
        // When the map has no requester for this key, a new FocusRequester is made on this
        // composition and is not stored in the map.
        val focusRequester = appFocusRequesters[entry.key] ?: FocusRequester()
        // Only the focus callback is kept across recompositions, keyed on the item position
        val focusAction = remember(index) { DeviceSettingsFocusAction(focusedIndex, index) }

        // Unlike focusAction, the other three actions are rebuilt on every recomposition, each
        // capturing the current index or entry.
        DeviceSettingsButton(
            title = entry.title,
            description = entry.subtitle,
            focusRequester = focusRequester,
            isSystemSettings = false,
            focusAction = focusAction,
            systemSettingsAction = DeviceSettingsSystemSettingsAction(
                systemSettingsFocusRequester,
                appFocusRequesters,
                installedSettingsEntries,
                index
            ),
            removeAction = DeviceSettingsRemoveAction(installedSettingsEntries, index, appFocusRequesters),
            openExternalAction = DeviceSettingsOpenExternalAction(context, onExternalSettingsOpen, entry)
        )
    }
}
