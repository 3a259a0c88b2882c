/*
 * Keeps a selection dialog's text, item list, modifier and callbacks together with its masks.
 * Invoking the instance with a Composer and an Int re-runs recomposeMediathekSelectionDialog with
 * exactly those values.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback that re-runs the selection dialog with its captured arguments and change flags. */
class MediathekSelectionDialogRecompose(
    val text: String,
    val items: List<*>,
    val modifier: Modifier,
    val consumer1: Function1<*, *>,
    val flag: Boolean,
    val consumer2: Function1<*, *>,
    val consumer3: Function1<*, *>,
    val biConsumer1: Function2<*, *, *>,
    val biConsumer2: Function2<*, *, *>,
    val action1: Function0<*>,
    val action2: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * The list is typed List<*>, so element types are not checked here; whatever was captured
     * reaches the dialog function.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        recomposeMediathekSelectionDialog(text, items, modifier, consumer1, flag, consumer2, consumer3, biConsumer1,
            biConsumer2, action1, action2, changed, changed1, defaults, composer, changedFlags)
}
