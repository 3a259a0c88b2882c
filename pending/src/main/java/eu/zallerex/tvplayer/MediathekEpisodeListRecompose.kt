/*
 * Keeps the episode list's sixteen arguments and its two change masks. On invocation with a
 * Composer and an Int it forwards them to recomposeMediathekEpisodeList and returns whatever that
 * function returns.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer

/** Recomposition callback that re-runs the episode list with its captured arguments and change flags. */
class MediathekEpisodeListRecompose(
    val items: List<*>,
    val mode: MediathekListMode,
    val flag1: Boolean,
    val number: Int,
    val flag2: Boolean,
    val consumer1: Function1<*, *>,
    val biConsumer1: Function2<*, *, *>,
    val biConsumer2: Function2<*, *, *>,
    val biConsumer3: Function2<*, *, *>,
    val consumer2: Function1<*, *>,
    val action1: Function0<*>,
    val consumer3: Function1<*, *>,
    val consumer4: Function1<*, *>,
    val action2: Function0<*>,
    val consumer5: Function1<*, *>,
    val biConsumer4: Function2<*, *, *>,
    val changed: Int,
    val changed1: Int,
) : (Composer, Int) -> Any? {

    /**
     * The action fields are all Function0 and the biConsumer fields all Function2, so a swap among
     * them in this call compiles silently and wires the wrong callback.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        recomposeMediathekEpisodeList(items, mode, flag1, number, flag2, consumer1, biConsumer1, biConsumer2,
            biConsumer3, consumer2, action1, consumer3, consumer4, action2, consumer5, biConsumer4, changed, changed1,
            composer, changedFlags)
}
