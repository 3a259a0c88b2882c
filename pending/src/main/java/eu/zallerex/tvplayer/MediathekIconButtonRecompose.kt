/*
 * Captures an icon button's modifier, vector icon, text, focus requester, six actions and two
 * flags, plus its change and defaults masks. Invoking it with a Composer and an Int hands them all
 * to recomposeMediathekIconButton.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

/** Recomposition callback that re-runs an icon button with its captured arguments and change flags. */
class MediathekIconButtonRecompose(
    val modifier: Modifier,
    val icon: ImageVector,
    val flag1: Boolean,
    val text: String,
    val focusRequester: FocusRequester,
    val action1: Function0<*>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val action5: Function0<*>,
    val action6: Function0<*>,
    val flag2: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * flag2 is passed after the six actions, not beside flag1, following the constructor order.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        recomposeMediathekIconButton(modifier, icon, flag1, text, focusRequester, action1, action2, action3, action4,
            action5, action6, flag2, changed, changed1, defaults, composer, changedFlags)
}
