/*
 * Handles a move-down key on a country row by asking requestVbpCountryStepFocus to focus the next
 * country, and returns that call's result.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Moves focus one country down; does nothing on the last country. */
internal class FocusNextCountryAction(
    val index: Int,
    val countries: List<IptvCountry>,
    val scope: CoroutineScope,
    val countryListState: LazyListState,
    val countryFocusRequesters: Map<String, FocusRequester>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // For index 2 of five countries, it passes 3, 4 and 1 with the requester for countries[3].
        // On the last index it returns false, which leaves the key unhandled.
        return if (index < countries.lastIndex) {
            requestVbpCountryStepFocus(
                scope,
                countryListState,
                index + 1,
                index + 2,
                1,
                countryFocusRequesters[countries[index + 1].countryKey],
            )
        } else {
            false
        }
    }
}
