/*
 * Holds a subscription flag and eleven Compose states, and on each no-argument invocation passes
 * them unchanged, in the same order, to onAction2.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

private class ActionLambda2(
    val subscriptionExpired: Boolean,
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
     * Nothing is read or changed here; all behaviour lives in onAction2.
     */
    override fun invoke() {
        onAction2(subscriptionExpired, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11)
    }
}
