/*
 * Stores an optional channel, optional display metadata, five flags, an EPG status, two
 * FocusRequesters, nine no-argument callbacks, one String callback and three Ints. When invoked,
 * it passes all twenty-three to one static function on IptvScreenKt, followed by the Composer and
 * Int arguments, and returns that function's result.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

class IptvScreenKtExternalSyntheticLambda37(
    @JvmField val f0: IptvChannel?,
    @JvmField val f1: IptvStorage.DisplayMetadata?,
    @JvmField val f2: Boolean,
    @JvmField val f3: Boolean,
    @JvmField val f4: Boolean,
    @JvmField val f5: Boolean,
    @JvmField val f6: EpgDataStatus,
    @JvmField val f7: Boolean,
    @JvmField val f8: FocusRequester,
    @JvmField val f9: FocusRequester,
    @JvmField val f10: () -> Unit,
    @JvmField val f11: () -> Unit,
    @JvmField val f12: () -> Unit,
    @JvmField val f13: () -> Unit,
    @JvmField val f14: () -> Unit,
    @JvmField val f15: () -> Unit,
    @JvmField val f16: () -> Unit,
    @JvmField val f17: (String) -> Unit,
    @JvmField val f18: () -> Unit,
    @JvmField val f19: () -> Unit,
    @JvmField val f20: Int,
    @JvmField val f21: Int,
    @JvmField val f22: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * f0 and f1 may both be null and are forwarded without checks. The casts on p1 and p2 also let
     * null through, but a wrongly typed argument throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // All nine () -> Unit fields share one type, so only their position ties each one to its
        // target parameter.
        return IptvScreenKt.`$r8$lambda$MGF1CduLnXmBfzoXljH_Hxh0CUE`(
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
            p1 as Composer?,
            p2 as Int?,
        )
    }
}
