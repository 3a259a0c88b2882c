/*
 * Stores the top bar's twenty-two arguments, among them four flags, two focus requesters, thirteen
 * actions and one consumer, along with three change masks and a defaults mask. Invoking the
 * instance with a Composer and an Int passes all of them, followed by the composer and
 * changedFlags, to recomposeMediathekTopBar.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/** Recomposition callback that re-runs the top bar with its captured arguments and change flags. */
class MediathekTopBarRecompose(
    val modifier: Modifier,
    val text: String,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val flag4: Boolean,
    val focusRequester1: FocusRequester,
    val focusRequester2: FocusRequester,
    val action1: Function0<*>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val consumer: Function1<*, *>,
    val action6: Function0<*>,
    val action7: Function0<*>,
    val action8: Function0<*>,
    val action9: Function0<*>,
    val action10: Function0<*>,
    val action11: Function0<*>,
    val action12: Function0<*>,
    val action13: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Thirteen Function0 values are passed by position here, so reordering any two of them would
     * compile but hand the wrong action to the top bar.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        recomposeMediathekTopBar(modifier, text, flag1, flag2, flag3, flag4, focusRequester1, focusRequester2,
            action1, action2, action3, action4, action5, consumer, action6, action7, action8, action9, action10,
            action11, action12, action13, changed, changed1, changed2, defaults, composer, changedFlags)
}
