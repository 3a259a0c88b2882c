/*
 * Packages fourteen values fixed at construction: three Booleans, four Ints, a FocusRequester and
 * six no-argument callbacks. A later two-argument call passes them, followed by a Composer and an
 * Int, to one static function on IptvScreenKt.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

class IptvScreenKtExternalSyntheticLambda117(
    @JvmField val f0: Boolean,
    @JvmField val f1: Int,
    @JvmField val f2: Boolean,
    @JvmField val f3: Boolean,
    @JvmField val f4: FocusRequester,
    @JvmField val f5: () -> Unit,
    @JvmField val f6: () -> Unit,
    @JvmField val f7: () -> Unit,
    @JvmField val f8: () -> Unit,
    @JvmField val f9: () -> Unit,
    @JvmField val f10: () -> Unit,
    @JvmField val f11: Int,
    @JvmField val f12: Int,
    @JvmField val f13: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The six () -> Unit callbacks f5 to f10 differ only by position, so their order must
        // match the target's parameter list exactly.
        return IptvScreenKt.`$r8$lambda$NxmlkTxsAUpXkIkIGTU41Nqzaqs`(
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
            p1 as Composer?,
            p2 as Int?,
        )
    }
}
