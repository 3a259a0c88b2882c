/*
 * Same shape as the selection dialog callback, but with a second text field and one fewer
 * single-argument consumer. Invoking it forwards every stored value, then the composer and
 * changedFlags, to recomposeMediathekSelectionList.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback that re-runs a selection list with its captured arguments and change flags. */
class MediathekSelectionListRecompose(
    val text1: String,
    val items: List<*>,
    val text2: String,
    val modifier: Modifier,
    val consumer1: Function1<*, *>,
    val flag: Boolean,
    val consumer2: Function1<*, *>,
    val biConsumer1: Function2<*, *, *>,
    val biConsumer2: Function2<*, *, *>,
    val action1: Function0<*>,
    val action2: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * defaults follows changed and changed1, just before the composer.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        recomposeMediathekSelectionList(text1, items, text2, modifier, consumer1, flag, consumer2, biConsumer1,
            biConsumer2, action1, action2, changed, changed1, defaults, composer, changedFlags)
}
