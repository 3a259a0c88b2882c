/*
 * Writes its card's index into shared focusedAppIndex; used as the card's focus callback.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class FocusAppIndexAction(
    private val index: Int,
    private val focusedAppIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        focusedAppIndex.value = index
    }
}
