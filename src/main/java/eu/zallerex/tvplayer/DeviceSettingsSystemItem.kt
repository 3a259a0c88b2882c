/*
 * Renders the system settings button as row 1 of the device settings list, below a small spacer.
 * Up moves focus to the back button and down moves it to the first installed settings entry. A
 * click reports "system_settings" through the callback and then opens the device's system
 * settings.
 */
package eu.zallerex.tvplayer

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DeviceSettingsSystemItem(
    systemSettingsFocusRequester: FocusRequester,
    focusedIndex: MutableIntState,
    backFocusRequester: FocusRequester,
    installedSettingsEntries: MutableState<List<InstalledSettingsEntry>>,
    appFocusRequesters: Map<String, FocusRequester>,
    onExternalSettingsOpen: (String) -> Unit,
    context: Context,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Eight dp of space separates this button from the row above it.
        Spacer(Modifier.height(8.dp))
        // Down returns false when the entry list is empty or the first entry's key has no
        // requester. The click runs onExternalSettingsOpen first and then opens the settings with
        // context.
        DeviceSettingsButton(
            text = stringResource(R.string.settings_device_settings),
            subtitle = "",
            requester = systemSettingsFocusRequester,
            iconIsBack = false,
            onFocused = { focusedIndex.intValue = 1 },
            onMoveUp = { requestDeviceSettingsFocusSafely(backFocusRequester) },
            onMoveDown = {
                installedSettingsEntries.value.firstOrNull()?.key
                    ?.let { appFocusRequesters[it] }
                    ?.let { requestDeviceSettingsFocusSafely(it) } ?: false
            },
            onClick = {
                onExternalSettingsOpen("system_settings")
                openSystemDeviceSettings(context)
            },
        )
    }
}
