/*
 * Bundles seventeen values, among them a string, an image vector, a focus requester, four booleans
 * and five no-argument callbacks, into a two-argument function object that forwards them on each
 * invoke to one static function of MediathekArticleScreenKt.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

class `MediathekArticleScreenKt$$ExternalSyntheticLambda64`(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: Modifier?,
    @JvmField val `f$2`: ImageVector?,
    @JvmField val `f$3`: Int?,
    @JvmField val `f$4`: FocusRequester?,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Function0<*>?,
    @JvmField val `f$11`: Function0<*>?,
    @JvmField val `f$12`: Function0<*>?,
    @JvmField val `f$13`: Function0<*>?,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // The captured values go first, in field order, and the Composer and Int arguments last,
        // because the target takes them positionally; the target's result is returned unchanged.
        return MediathekArticleScreenKt.`$r8$lambda$995nQuojyjTkQIgkWoAZmAst8Z8`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`,
            `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, o as Composer?, o1 as Int?
        )
    }
}
