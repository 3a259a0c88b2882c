/*
 * Stores the filter bar's three flags, a number, two focus requesters and seven actions. It
 * replays them with two change masks through recomposeMediathekFilterBar each time the instance is
 * invoked with a Composer and an Int.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/** Recomposition callback that re-runs the filter bar with its captured arguments and change flags. */
class MediathekFilterBarRecompose(
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val number: Int,
    val focusRequester1: FocusRequester,
    val focusRequester2: FocusRequester,
    val action1: Function0<*>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val action7: Function0<*>,
    val changed: Int,
    val changed1: Int,
) : (Composer, Int) -> Any? {

    /**
     * No defaults mask is stored or passed here, unlike the card and icon button callbacks.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        recomposeMediathekFilterBar(flag1, flag2, flag3, number, focusRequester1, focusRequester2, action1, action2,
            action3, action4, action5, action6, action7, changed, changed1, composer, changedFlags)
}
