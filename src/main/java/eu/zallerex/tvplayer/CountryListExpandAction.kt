/*
 * Expands the country list and then moves focus to the favorites entry after a short delay; it
 * always returns true.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CountryListExpandAction(
    private val scope: CoroutineScope,
    private val countryListExpandedState: MutableState<Boolean>,
    private val favoritesCountryFocusRequester: FocusRequester
) : () -> Boolean {

    override fun invoke(): Boolean {
        countryListExpandedState.value = true
        // The focus request runs 120 ms after the expanded state is set, and any exception from it
        // is swallowed by runCatching.
        scope.launch {
            delay(120L)
            runCatching {
                favoritesCountryFocusRequester.requestFocusSafely()
            }
        }
        return true
    }
}
