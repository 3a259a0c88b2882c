/*
 * Holds the arguments of the HomeScreen call that takes an icon, a label and a focus requester,
 * and replays them with the given Composer and changed flag.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposition callback that re-invokes the composable with the captured arguments.
class HomeScreenLambda30(
    val modifier: Modifier,
    val icon: ImageVector,
    val label: String,
    val focusRequester: FocusRequester,
    val showSection: Boolean,
    val onFirstClick: () -> Unit,
    val onSecondClick: () -> Unit,
    val onThirdClick: () -> Unit,
    val onFourthClick: () -> Unit,
    val onFifthClick: () -> Unit,
    val onSixthClick: () -> Unit,
    val changedBits: Int,
    val changedBits1: Int,
    val changedBits2: Int,
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    /**
     * The six click lambdas all have the type () -> Unit, so only their position ties each one to
     * the right HomeScreen parameter.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) = HomeScreen(modifier, icon, label, focusRequester, showSection, onFirstClick, onSecondClick, onThirdClick, onFourthClick, onFifthClick, onSixthClick, changedBits, changedBits1, changedBits2, composer, changed)
}
