/*
 * Keeps thirty-five values set at construction and, whenever it is invoked with a Composer and an
 * Int, forwards them in declared order, followed by those two, to recomposeAccountSection. Its
 * field list is the same as SettingsScreenLambda40's; the two differ only in which function invoke
 * calls.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * Nine FocusRequester fields, five () -> Unit clicks and four (Any?) -> Unit callbacks sit side by
 * side, so a mismatch between this list and the call below can compile silently. content has the
 * same (Composer, Int) -> Unit shape as this class but is only passed on, never called here.
 */
internal class SettingsScreenLambda39(
    private val modifier: Modifier,
    private val isLoggedIn: Boolean,
    private val isBusy: Boolean,
    private val information: SettingsAccountInformation,
    private val state: SettingsState,
    private val rowModifier: Modifier,
    private val buttonColors: ButtonColors,
    private val index: Int,
    private val color: Long,
    private val selected: Boolean,
    private val focused: Boolean,
    private val focus0: FocusRequester,
    private val options: Map<*, *>,
    private val focus1: FocusRequester,
    private val focus2: FocusRequester,
    private val focus3: FocusRequester,
    private val focus4: FocusRequester,
    private val focus5: FocusRequester,
    private val focus6: FocusRequester,
    private val focus7: FocusRequester,
    private val focus8: FocusRequester,
    private val onLogin: (Any?) -> Unit,
    private val onLogout: (Any?) -> Unit,
    private val content: (Composer, Int) -> Unit,
    private val onToggle: (Any?) -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val onClick1: () -> Unit,
    private val onClick2: () -> Unit,
    private val onClick3: () -> Unit,
    private val onClick4: () -> Unit,
    private val onClick5: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The expression body makes recomposeAccountSection's result the return value, so that
     * function has to return Unit for this override to compile.
     */
    override fun invoke(
        composer: Composer,
        value: Int
    ) = recomposeAccountSection(this.modifier, this.isLoggedIn, this.isBusy, this.information, this.state, this.rowModifier, this.buttonColors, this.index, this.color, this.selected, this.focused, this.focus0, this.options, this.focus1, this.focus2, this.focus3, this.focus4, this.focus5, this.focus6, this.focus7, this.focus8, this.onLogin, this.onLogout, this.content, this.onToggle, this.onSelect, this.onClick1, this.onClick2, this.onClick3, this.onClick4, this.onClick5, this.changed, this.changed1, this.changed2, this.changed3, composer, value)
}
