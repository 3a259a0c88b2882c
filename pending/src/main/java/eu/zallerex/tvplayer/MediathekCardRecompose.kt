/*
 * Keeps a card's arguments so the card can be run again: an instance is a function of a Composer
 * and an Int, and invoking it hands the stored values to recomposeMediathekCard. All fields are
 * read-only vals, so every call repeats the same arguments.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/** Recomposition callback that re-runs a card with its captured arguments and change flags. */
class MediathekCardRecompose(
    val item: MediathekItem,
    val text1: String,
    val text2: String,
    val modifier: Modifier,
    val focusRequester: FocusRequester,
    val bringIntoViewRequester: BringIntoViewRequester,
    val flag: Boolean,
    val action1: Function0<*>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Argument order must match recomposeMediathekCard's parameters exactly; the six actions share
     * one type, so swapping two would still compile but wire the wrong callback.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        recomposeMediathekCard(item, text1, text2, modifier, focusRequester, bringIntoViewRequester, flag, action1,
            action2, action3, action4, action5, action6, changed, changed1, defaults, composer, changedFlags)
}
