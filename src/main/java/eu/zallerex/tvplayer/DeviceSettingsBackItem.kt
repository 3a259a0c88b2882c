/*
 * Renders the back button as row 0 of the device settings list: focusing it sets focusedIndex to
 * 0, up does nothing and returns false, down moves focus to the system settings button, and a
 * click calls onBack.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

@Composable
internal fun LazyItemScope.DeviceSettingsBackItem(
    backFocusRequester: FocusRequester,
    onBack: () -> Unit,
    focusedIndex: MutableIntState,
    systemSettingsFocusRequester: FocusRequester,
) {
    DeviceSettingsButton(
        text = stringResource(R.string.mediathek_back),
        subtitle = "",
        requester = backFocusRequester,
        iconIsBack = true,
        onFocused = { focusedIndex.intValue = 0 },
        onMoveUp = { false },
        onMoveDown = { requestDeviceSettingsFocusSafely(systemSettingsFocusRequester) },
        onClick = onBack,
    )
}
