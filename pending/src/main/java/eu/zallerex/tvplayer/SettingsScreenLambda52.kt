/*
 * Holds eighteen values and, on each invoke with a Composer and an Int, forwards them plus those
 * two to recomposeFlagsContent in declared order.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer

/**
 * Eight () -> Unit fields (onClick0 to onClick7) and three leading Booleans mean a positional slip
 * between this list and the call below would still type-check.
 */
internal class SettingsScreenLambda52(
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val onClick0: () -> Unit,
    private val index: Int,
    private val content: (Composer, Int) -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val onClick1: () -> Unit,
    private val onClick2: () -> Unit,
    private val onClick3: () -> Unit,
    private val onClick4: () -> Unit,
    private val onClick5: () -> Unit,
    private val onClick6: () -> Unit,
    private val onClick7: () -> Unit,
    private val onChange: (Any?) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * content is only passed along here, never run, and the override compiles only while
     * recomposeFlagsContent returns Unit.
     */
    override fun invoke(
        composer: Composer,
        value: Int
    ) = recomposeFlagsContent(this.flag0, this.flag1, this.flag2, this.onClick0, this.index, this.content, this.onSelect, this.onClick1, this.onClick2, this.onClick3, this.onClick4, this.onClick5, this.onClick6, this.onClick7, this.onChange, this.changed, this.changed1, this.defaults, composer, value)
}
