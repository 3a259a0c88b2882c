/*
 * Captures forty-two values, starting with a BoxScope, and on invoke forwards them with a Composer
 * and an Int to one static function on IptvScreenKt. The captured set includes a nullable channel,
 * display metadata, two nullable EPG programmes and an EPG status, three Long values, seven
 * FocusRequesters and an IptvFullscreenAction. It also carries callbacks that take a channel, an
 * Int with optional metadata, an action, a String or an IptvProgrammeTab.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

class IptvScreenKtExternalSyntheticLambda23(
    @JvmField val f0: BoxScope,
    @JvmField val f1: IptvChannel?,
    @JvmField val f2: IptvStorage.DisplayMetadata,
    @JvmField val f3: String,
    @JvmField val f4: Int?,
    @JvmField val f5: EpgProgramme?,
    @JvmField val f6: Boolean,
    @JvmField val f7: EpgDataStatus,
    @JvmField val f8: EpgProgramme?,
    @JvmField val f9: Long,
    @JvmField val f10: Long,
    @JvmField val f11: Long,
    @JvmField val f12: Boolean,
    @JvmField val f13: Boolean,
    @JvmField val f14: Boolean,
    @JvmField val f15: Boolean,
    @JvmField val f16: FocusRequester,
    @JvmField val f17: FocusRequester,
    @JvmField val f18: FocusRequester,
    @JvmField val f19: FocusRequester,
    @JvmField val f20: FocusRequester,
    @JvmField val f21: FocusRequester,
    @JvmField val f22: FocusRequester,
    @JvmField val f23: IptvFullscreenAction,
    @JvmField val f24: Int,
    @JvmField val f25: (IptvChannel) -> Unit,
    @JvmField val f26: (Int, IptvStorage.DisplayMetadata?) -> Unit,
    @JvmField val f27: (IptvFullscreenAction) -> Unit,
    @JvmField val f28: () -> Unit,
    @JvmField val f29: () -> Unit,
    @JvmField val f30: () -> Unit,
    @JvmField val f31: () -> Unit,
    @JvmField val f32: (String) -> Unit,
    @JvmField val f33: (IptvProgrammeTab) -> Unit,
    @JvmField val f34: () -> Unit,
    @JvmField val f35: () -> Unit,
    @JvmField val f36: () -> Unit,
    @JvmField val f37: () -> Unit,
    @JvmField val f38: Int,
    @JvmField val f39: Int,
    @JvmField val f40: Int,
    @JvmField val f41: Int,
) : Function2<Any?, Any?, Any?> {
    // Null values in f1, f4, f5 and f8 reach the target unchanged. f2 is a non-null
    // DisplayMetadata, although the f26 callback accepts a nullable one.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Several runs of same-typed fields are matched only by position: f9 to f11 as Long, f12
        // to f15 as Boolean, f16 to f22 as FocusRequester, and f28 to f31 and f34 to f37 as () ->
        // Unit. Reordering any of them compiles yet routes focus or callbacks to the wrong
        // parameter.
        return IptvScreenKt.`$r8$lambda$t2aAi7Cvg__Y8gc3G_5TQ2fEqkA`(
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
            this.f25,
            this.f26,
            this.f27,
            this.f28,
            this.f29,
            this.f30,
            this.f31,
            this.f32,
            this.f33,
            this.f34,
            this.f35,
            this.f36,
            this.f37,
            this.f38,
            this.f39,
            this.f40,
            this.f41,
            p1 as Composer?,
            p2 as Int?,
        )
    }
}
