/*
 * A one-argument callback that binds a state, a visibility flag and eleven further states, then
 * appends the index it receives and forwards everything to onIndex23.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

private class IndexLambda23(
    val state0: MutableState<*>,
    val visible: Boolean,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val state8: MutableState<*>,
    val state9: MutableState<*>,
    val state10: MutableState<*>,
    val state11: MutableState<*>,
) : (Int?) -> Unit {
    /**
     * A null index is passed through as null, without any default or check here.
     */
    override fun invoke(index: Int?) {
        onIndex23(state0, visible, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, index)
    }
}
