/*
 * Captures thirteen values and, when invoked with a Composer and an Int, hands them and those two
 * to recomposeStateSection unchanged.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class SettingsScreenLambda44(
    private val state: SettingsState,
    private val modifier: Modifier,
    private val colors: ButtonColors,
    private val focus0: FocusRequester,
    private val focus1: FocusRequester,
    private val focus2: FocusRequester,
    private val focus3: FocusRequester,
    private val onA: (Any?) -> Unit,
    private val onB: (Any?) -> Unit,
    private val content: (Composer, Int) -> Unit,
    private val onC: (Any?) -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * focus0 to focus3 share FocusRequester, and onA, onB and onC share (Any?) -> Unit, so
     * reordering them here still compiles; content is forwarded, not called.
     */
    override fun invoke(
        composer: Composer,
        value: Int
    ) = recomposeStateSection(this.state, this.modifier, this.colors, this.focus0, this.focus1, this.focus2, this.focus3, this.onA, this.onB, this.content, this.onC, this.changed, this.changed1, composer, value)
}
