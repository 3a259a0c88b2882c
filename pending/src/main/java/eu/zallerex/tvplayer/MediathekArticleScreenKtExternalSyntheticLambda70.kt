/*
 * Stores fifteen values, including a modifier, an image vector, a string, three booleans, a focus
 * requester and five no-argument callbacks, and hands all of them to one static function of
 * MediathekArticleScreenKt on each invoke.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

class `MediathekArticleScreenKt$$ExternalSyntheticLambda70`(
    @JvmField val `f$0`: Modifier?,
    @JvmField val `f$1`: ImageVector?,
    @JvmField val `f$2`: String?,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: FocusRequester?,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Function0<*>?,
    @JvmField val `f$8`: Function0<*>?,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Function0<*>?,
    @JvmField val `f$11`: Function0<*>?,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // The captured fields go first and the two invoke arguments last; a non-null argument that
        // is not a Composer or an Int throws ClassCastException.
        return MediathekArticleScreenKt.`$r8$lambda$dp2cpF4SH8ZFXmuJQpi7QH7Gg48`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`,
            `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, o as Composer?, o1 as Int?
        )
    }
}
