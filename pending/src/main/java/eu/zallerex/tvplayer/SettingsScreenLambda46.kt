/*
 * Stores fifteen values and, on each invoke with a Composer and an Int, passes all of them and
 * then those two to recomposeFocusTargetButton.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class SettingsScreenLambda46(
    private val modifier: Modifier,
    private val focus: FocusRequester,
    private val target: SettingsFocusTarget,
    private val onFocus: (Any?) -> Unit,
    private val onClick1: () -> Unit,
    private val onClick2: () -> Unit,
    private val onClick3: () -> Unit,
    private val onClick4: () -> Unit,
    private val text: String,
    private val enabled: Boolean,
    private val selected: Boolean,
    private val onClick5: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * onClick1 to onClick5 are all () -> Unit, and enabled and selected are both Boolean, so their
     * order here must follow recomposeFocusTargetButton's parameters exactly. defaults goes last
     * among the captured values.
     */
    override fun invoke(
        composer: Composer,
        value: Int
    ) = recomposeFocusTargetButton(this.modifier, this.focus, this.target, this.onFocus, this.onClick1, this.onClick2, this.onClick3, this.onClick4, this.text, this.enabled, this.selected, this.onClick5, this.changed, this.changed1, this.defaults, composer, value)
}
