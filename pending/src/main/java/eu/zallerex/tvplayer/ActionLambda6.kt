/*
 * Captures one state, a visibility flag and eleven further Compose states, and forwards them all
 * to onAction6 whenever this no-argument callback is invoked.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

private class ActionLambda6(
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
) : () -> Unit {
    /**
     * State0 comes before the flag, so swapping positions would misroute arguments.
     */
    override fun invoke() {
        onAction6(state0, visible, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11)
    }
}
