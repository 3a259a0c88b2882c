/*
 * Carries a Modifier, an ImageVector, two flags, a FocusRequester, a Boolean-taking callback, five
 * no-argument callbacks and three Ints. On invoke it hands them over in declared order, followed
 * by the cast Composer and Int arguments, to one static function on IptvScreenKt, and returns
 * whatever that function returns.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

class IptvScreenKtExternalSyntheticLambda124(
    @JvmField val f0: Modifier,
    @JvmField val f1: ImageVector,
    @JvmField val f2: Boolean,
    @JvmField val f3: Boolean,
    @JvmField val f4: FocusRequester,
    @JvmField val f5: (Boolean) -> Unit,
    @JvmField val f6: () -> Unit,
    @JvmField val f7: () -> Unit,
    @JvmField val f8: () -> Unit,
    @JvmField val f9: () -> Unit,
    @JvmField val f10: () -> Unit,
    @JvmField val f11: Int,
    @JvmField val f12: Int,
    @JvmField val f13: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * A p1 that is not a Composer, or a p2 that is not an Int, throws ClassCastException here;
     * nulls are passed on unchanged.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return IptvScreenKt.`$r8$lambda$lBmGNoUVgdefpJvGgJ_Udz9CEEc`(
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
