/*
 * Captures twenty-eight values and, each time it is invoked with a Composer and an Int, passes
 * them in declared order, followed by those two, to recomposeStateContent, so that call can be
 * repeated with the same inputs.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * Several fields share types, so swapping any two of a kind still compiles: two Modifiers
 * (modifier and rowModifier), seven FocusRequesters, three Booleans, four (Any?) -> Unit and three
 * () -> Unit callbacks. options is a star-projected Map, so no key or value types can be assumed;
 * the map is only passed on.
 */
internal class SettingsScreenLambda63(
    private val modifier: Modifier,
    private val state: SettingsState,
    private val enabled: Boolean,
    private val index: Int,
    private val color: Long,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val options: Map<*, *>,
    private val focus0: FocusRequester,
    private val onA: (Any?) -> Unit,
    private val onB: () -> Unit,
    private val rowModifier: Modifier,
    private val buttonColors: ButtonColors,
    private val focus1: FocusRequester,
    private val focus2: FocusRequester,
    private val focus3: FocusRequester,
    private val focus4: FocusRequester,
    private val focus5: FocusRequester,
    private val focus6: FocusRequester,
    private val onC: (Any?) -> Unit,
    private val onD: (Any?) -> Unit,
    private val content: (Composer, Int) -> Unit,
    private val onE: (Any?) -> Unit,
    private val onF: () -> Unit,
    private val onG: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer, Int, Unit> {
    /**
     * changed, changed1 and changed2 stay ahead of composer and value, which are always last.
     */
    override fun invoke(
        composer: Composer,
        value: Int
    ) = recomposeStateContent(this.modifier, this.state, this.enabled, this.index, this.color, this.flagA, this.flagB, this.options, this.focus0, this.onA, this.onB, this.rowModifier, this.buttonColors, this.focus1, this.focus2, this.focus3, this.focus4, this.focus5, this.focus6, this.onC, this.onD, this.content, this.onE, this.onF, this.onG, this.changed, this.changed1, this.changed2, composer, value)
}
