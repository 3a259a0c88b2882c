/*
 * Holds twenty-one values fixed at construction: a channel, a channel list, an untyped list, EPG
 * status and programme, Boolean flags, a FocusRequester, callbacks, a Modifier and Int values.
 * When invoked with two arguments, it forwards all of them plus those arguments to one static
 * function on IptvScreenKt and returns that function's result. Nothing is computed here; the
 * instance only carries values from its creation to the later call.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

class IptvScreenKtExternalSyntheticLambda1(
    @JvmField val f0: IptvChannel,
    @JvmField val f1: Int,
    @JvmField val f2: Boolean,
    @JvmField val f3: EpgDataStatus,
    @JvmField val f4: Boolean,
    @JvmField val f5: EpgProgramme?,
    @JvmField val f6: Int,
    @JvmField val f7: Int,
    @JvmField val f8: Int,
    @JvmField val f9: List<IptvChannel>,
    @JvmField val f10: List<*>,
    @JvmField val f11: Boolean,
    @JvmField val f12: () -> Unit,
    @JvmField val f13: (IptvChannel) -> Unit,
    @JvmField val f14: () -> Unit,
    @JvmField val f15: FocusRequester,
    @JvmField val f16: () -> Unit,
    @JvmField val f17: Modifier,
    @JvmField val f18: Int,
    @JvmField val f19: Int,
    @JvmField val f20: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The arguments arrive as Any? because the class implements the generic Function2. p1 is cast
     * to Composer? and p2 to Int?, so a null passes through, while an object of another type
     * throws ClassCastException before the target runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Arguments are matched by position, and several fields share a type (the three () -> Unit
        // callbacks, the Booleans f2, f4 and f11, and the Ints f1, f6 to f8 and f18 to f20).
        // Reordering them still compiles but silently swaps values.
        return IptvScreenKt.`$r8$lambda$jUqUgTfBplSqsl556t5mUZ8Rzzg`(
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
            p1 as Composer?,
            p2 as Int?,
        )
    }
}
