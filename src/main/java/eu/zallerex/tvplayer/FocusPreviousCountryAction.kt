/*
 * Handles a move-up key on a country row by calling requestVbpCountryStepFocus with the row's
 * index and the requester of the row above. From the first row, it uses the favourites card's
 * requester instead.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Moves focus one country up; from the first country it moves to the favourites entry. */
internal class FocusPreviousCountryAction(
    val index: Int,
    val countries: List<IptvCountry>,
    val scope: CoroutineScope,
    val countryListState: LazyListState,
    val countryFocusRequesters: Map<String, FocusRequester>,
    val favoritesCountryFocusRequester: FocusRequester,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val targetIndex = index + 1
        // For index 3, the call passes 4, 3 and -1 with the requester for countries[2]. For index
        // 0, it passes 1, 0 and -1 with the favourites requester.
        return if (index > 0) {
            requestVbpCountryStepFocus(
                scope,
                countryListState,
                targetIndex,
                index,
                -1,
                countryFocusRequesters[countries[index - 1].countryKey],
            )
        } else {
            requestVbpCountryStepFocus(
                scope,
                countryListState,
                targetIndex,
                0,
                -1,
                favoritesCountryFocusRequester,
            )
        }
    }
}
