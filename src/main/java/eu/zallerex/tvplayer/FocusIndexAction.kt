package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableIntState

/**
 * Maps an entry's list index to its focus row; index 3 gives 5.
 */
internal class FocusIndexAction(
    private val index: Int,
    private val focusedIndex: MutableIntState,
) : Function0<Unit> {

    override operator fun invoke() {
        // Rows 0 and 1 are the back and system settings buttons
        focusedIndex.intValue = index + 2
    }
}
