/*
 * Holds nineteen values, including an AppThemeMode, and on each invoke with a Composer and an Int
 * passes them and then those two to recomposeThemeSection.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import eu.zallerex.tvplayer.ui.theme.AppThemeMode

/**
 * focus0 to focus6 are seven FocusRequesters, onB, onC, onD and onE are () -> Unit, and onA and
 * onF are (Any?) -> Unit; the call below depends on that exact order.
 */
internal class SettingsScreenLambda8(
    private val modifier: Modifier,
    private val mode: AppThemeMode,
    private val enabled: Boolean,
    private val focus0: FocusRequester,
    private val focus1: FocusRequester,
    private val focus2: FocusRequester,
    private val focus3: FocusRequester,
    private val focus4: FocusRequester,
    private val focus5: FocusRequester,
    private val focus6: FocusRequester,
    private val onA: (Any?) -> Unit,
    private val onB: () -> Unit,
    private val onC: () -> Unit,
    private val flag: Boolean,
    private val onD: () -> Unit,
    private val onE: () -> Unit,
    private val onF: (Any?) -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The override has an expression body, so recomposeThemeSection must return Unit for it to
     * compile.
     */
    override fun invoke(
        composer: Composer,
        value: Int
    ) = recomposeThemeSection(this.modifier, this.mode, this.enabled, this.focus0, this.focus1, this.focus2, this.focus3, this.focus4, this.focus5, this.focus6, this.onA, this.onB, this.onC, this.flag, this.onD, this.onE, this.onF, this.changed, this.changed1, composer, value)
}
