/*
 * Focus listener that passes its season number on only when the given state is focused; unfocused
 * states are ignored.
 */
package eu.zallerex.tvplayer

import androidx.compose.ui.focus.FocusState

internal class SeasonFocusListener(
    private val onSeasonFocused: (Int) -> Unit,
    private val seasonNumber: Int,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            onSeasonFocused(seasonNumber)
        }
    }
}
