/*
 * Keeps a list of Strings, three flags, a String, an optional Long, several callbacks and a
 * Modifier from construction. On invoke it forwards them, with the Composer and Int arguments, to
 * one static function on IptvScreenKt.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class IptvScreenKtExternalSyntheticLambda60(
    @JvmField val f0: List<String>,
    @JvmField val f1: Boolean,
    @JvmField val f2: Boolean,
    @JvmField val f3: Boolean,
    @JvmField val f4: Int,
    @JvmField val f5: () -> Unit,
    @JvmField val f6: (String) -> Unit,
    @JvmField val f7: String,
    @JvmField val f8: Long?,
    @JvmField val f9: Int,
    @JvmField val f10: (Int, @Composable () -> Unit) -> Unit,
    @JvmField val f11: () -> Unit,
    @JvmField val f12: Modifier,
    @JvmField val f13: Int,
    @JvmField val f14: Int,
    @JvmField val f15: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return IptvScreenKt.`$r8$lambda$VMh5Z47troT8N031XpTK9yKlcVc`(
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
            p1 as Composer?,
            p2 as Int?,
        )
    }
}
