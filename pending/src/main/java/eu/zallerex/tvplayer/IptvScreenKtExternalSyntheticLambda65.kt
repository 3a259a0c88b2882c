/*
 * Captures an ExoPlayer, a channel list, Compose state holders, a CoroutineScope and a callback.
 * When invoked with a DisposableEffectScope, it forwards them all, with that scope last, to one
 * static function on IptvScreenKt. It takes a single argument, the scope type Compose's
 * DisposableEffect passes to its effect block, and returns the target's result unchanged to that
 * caller.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as f1, f3, f7 and f12 are fixed when the instance is built. The State,
 * MutableState and MutableIntState fields are holders, so the target sees their current values
 * when it runs and can update the mutable ones.
 */
class IptvScreenKtExternalSyntheticLambda65(
    @JvmField val f0: ExoPlayer,
    @JvmField val f1: Int,
    @JvmField val f2: List<IptvChannel>,
    @JvmField val f3: String?,
    @JvmField val f4: State<*>,
    @JvmField val f5: MutableState<String?>,
    @JvmField val f6: State<*>,
    @JvmField val f7: Boolean,
    @JvmField val f8: MutableState<Int>,
    @JvmField val f9: MutableIntState,
    @JvmField val f10: MutableState<Float>,
    @JvmField val f11: State<*>,
    @JvmField val f12: Boolean,
    @JvmField val f13: CoroutineScope,
    @JvmField val f14: MutableState<*>,
    @JvmField val f15: MutableState<Pair<Long, Long>?>,
    @JvmField val f16: State<Int>,
    @JvmField val f17: State<Int>,
    @JvmField val f18: MutableState<Long>,
    @JvmField val f19: State<EpgDataStatus>,
    @JvmField val f20: () -> Unit,
    @JvmField val f21: MutableState<List<Long>>,
    @JvmField val f22: State<Int?>,
    @JvmField val f23: State<*>,
    @JvmField val f24: State<Boolean>,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // p1 is cast to DisposableEffectScope?; any other type throws ClassCastException before
        // the player or any state is touched.
        return IptvScreenKt.`$r8$lambda$A_gOUO9IpdoKo1QtZpXqkrIXbdk`(
            this.f0,
            this.f1,
            this.f2,
            this.f3,
            this.f4,
            this.f5,
            this.f6,
            this.f7,
            this.f8,
            this.f9,
            this.f10,
            this.f11,
            this.f12,
            this.f13,
            this.f14,
            this.f15,
            this.f16,
            this.f17,
            this.f18,
            this.f19,
            this.f20,
            this.f21,
            this.f22,
            this.f23,
            this.f24,
            p1 as DisposableEffectScope?,
        )
    }
}
