/*
 * Bundles fourteen values into a two-argument function object; each invoke passes them in field
 * order, together with a Composer and an Int, to one static function of MediathekArticleScreenKt
 * and returns its result.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class `MediathekArticleScreenKt$$ExternalSyntheticLambda44`(
    @JvmField val `f$0`: Map<*, *>?,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: Int?,
    @JvmField val `f$3`: LazyListState?,
    @JvmField val `f$4`: Map<*, *>?,
    @JvmField val `f$5`: Map<*, *>?,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function0<*>?,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: Modifier?,
    @JvmField val `f$11`: Int,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // Both casts accept null, but any non-null argument of another type throws
        // ClassCastException before the target runs.
        return MediathekArticleScreenKt.`$r8$lambda$9X2oC996a_QH8AUPzC4f_FPUHqY`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`,
            `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, o as Composer?, o1 as Int?
        )
    }
}
