/*
 * Holds fourteen values set at construction. Each time it is invoked with a Composer and an Int,
 * it passes all fourteen and then those two to recomposeOptionsRow, so that call can be repeated
 * later.
 */
package eu.zallerex.tvplayer

import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class SettingsScreenLambda28(
    private val index: Int,
    private val color: Long,
    private val enabled: Boolean,
    private val focused: Boolean,
    private val options: Map<*, *>,
    private val firstFocus: FocusRequester,
    private val secondFocus: FocusRequester,
    private val modifier: Modifier,
    private val colors: ButtonColors,
    private val onSelect: (Any?) -> Unit,
    private val onChange: (Any?) -> Unit,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        value: Int
    ) {
        // The order must match recomposeOptionsRow's parameters. firstFocus and secondFocus share
        // a type, and so do onSelect and onChange, so swapping either pair still compiles but
        // routes the wrong value.
        recomposeOptionsRow(this.index, this.color, this.enabled, this.focused, this.options, this.firstFocus, this.secondFocus, this.modifier, this.colors, this.onSelect, this.onChange, this.onClick, this.changed, this.changed1, composer, value)
    }}
