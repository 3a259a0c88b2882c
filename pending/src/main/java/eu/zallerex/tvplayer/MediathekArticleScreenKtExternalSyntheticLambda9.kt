/*
 * Stores an ExoPlayer, a MediathekPlayerSession, a boolean, three callbacks and nine mutable state
 * holders, and on invoke forwards all fifteen with the given DisposableEffectScope to one static
 * function of MediathekArticleScreenKt.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class `MediathekArticleScreenKt$$ExternalSyntheticLambda9`(
    @JvmField val `f$0`: ExoPlayer?,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: MediathekPlayerSession?,
    @JvmField val `f$3`: Function1<*, *>?,
    @JvmField val `f$4`: Function0<*>?,
    @JvmField val `f$5`: MutableState<*>?,
    @JvmField val `f$6`: MutableState<*>?,
    @JvmField val `f$7`: MutableState<*>?,
    @JvmField val `f$8`: MutableIntState?,
    @JvmField val `f$9`: MutableState<*>?,
    @JvmField val `f$10`: MutableState<*>?,
    @JvmField val `f$11`: MutableIntState?,
    @JvmField val `f$12`: MutableState<*>?,
    @JvmField val `f$13`: MutableIntState?,
    @JvmField val `f$14`: Function3<*, *, *, *>?,
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // The state holders are kept as references, so the target reads and writes their values as
        // they are when this runs, not as they were when this object was built.
        return MediathekArticleScreenKt.`$r8$lambda$Dki3WOHXf03hx5NkOO2LMiRPZ5E`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`,
            `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, o as DisposableEffectScope?
        )
    }
}
