/*
 * Binds an IptvCountry, an IptvStorage.DisplayMetadata, three flags, a FocusRequester, six
 * no-argument callbacks and three Ints at construction. On each two-argument invoke it forwards
 * them, plus the Composer and Int arguments, to one static function on IptvScreenKt.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

class IptvScreenKtExternalSyntheticLambda129(
    @JvmField val f0: IptvCountry,
    @JvmField val f1: IptvStorage.DisplayMetadata,
    @JvmField val f2: Boolean,
    @JvmField val f3: Boolean,
    @JvmField val f4: Boolean,
    @JvmField val f5: FocusRequester,
    @JvmField val f6: () -> Unit,
    @JvmField val f7: () -> Unit,
    @JvmField val f8: () -> Unit,
    @JvmField val f9: () -> Unit,
    @JvmField val f10: () -> Unit,
    @JvmField val f11: () -> Unit,
    @JvmField val f12: Int,
    @JvmField val f13: Int,
    @JvmField val f14: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Because every field is a val, repeated invocations reuse the same country, metadata and
        // callbacks; only the Composer and Int arguments can differ between calls.
        return IptvScreenKt.`$r8$lambda$knUNn3nqJrD8b3MYqVhFWHYTQXY`(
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
            p1 as Composer?,
            p2 as Int?,
        )
    }
}
