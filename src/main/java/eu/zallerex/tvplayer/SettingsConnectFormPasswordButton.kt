/*
 * Renders the eye button beside the connect form's secret input and decides where D-pad Left goes
 * from it. The class is itself a composable lambda, so an instance can be passed where content is
 * expected. All the state it reads or flips, such as the visibility flag, form state and focus
 * requesters, is owned by the caller and shared with the rest of the form.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * fieldLabel serves only as the icon's accessibility description, never as visible text.
 */
internal class SettingsConnectFormPasswordButton(
    private val passwordVisibilityFocusRequester: FocusRequester,
    private val passwordVisible: MutableState<Boolean>,
    private val state: SettingsState,
    private val loginConfirmFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val loginInputFocusRequester: FocusRequester,
    private val softwareKeyboardController: SoftwareKeyboardController?,
    private val fieldLabel: String,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Flipping the shared MutableState recomposes every composable that reads it.
        IconButton(
            onClick = { passwordVisible.value = !passwordVisible.value },
            modifier =
                Modifier
                    .focusRequester(passwordVisibilityFocusRequester)
                    .onPreviewKeyEvent { settingsKeyEvent ->
                        // Left moves to the confirm button when the form can be submitted, otherwise back to the input.
                        if (settingsKeyEvent.type == KeyEventType.KeyDown && settingsKeyEvent.key == Key.DirectionLeft) {
                            // Confirm is offered only with non-blank input and no request in
                            // flight; input of only spaces counts as blank and takes the other
                            // branch.
                            if (state.inputValue.isNotBlank() && !state.isLoading) {
                                requestFocusSafely(loginConfirmFocusRequester)
                            } else {
                                scope.launch(block = SettingsConnectFormLeftKeyLaunch(loginInputFocusRequester, softwareKeyboardController))
                            }
                            // Consuming Left in both branches stops the default focus search from
                            // moving focus on its own.
                            true
                        } else {
                            // Key-up events and all other keys pass on to normal handling.
                            false
                        }
                    }
                    .tvFocusBorder(shape = RoundedCornerShape(50))
        ) {
            // The icon shows what a click will do: VisibilityOff while the text is shown,
            // Visibility while it is masked.
            Icon(
                imageVector = if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = fieldLabel
            )
        }
    }
}
