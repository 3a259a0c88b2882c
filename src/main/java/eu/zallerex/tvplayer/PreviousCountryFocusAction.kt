/*
 * Moves focus up one entry in the country list. From any country after the first, it goes to the
 * previous country; from the first country, it goes to the favorites entry at item 0. Both paths
 * go through requestLazyListItemFocus, and its result is returned.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class PreviousCountryFocusAction(
    private val index: Int,
    private val countries: List<IptvCountry>,
    private val scope: CoroutineScope,
    private val countryListState: LazyListState,
    private val countryFocusRequesters: Map<String, FocusRequester>,
    private val favoritesCountryFocusRequester: FocusRequester
) : () -> Boolean {

    override fun invoke(): Boolean {
        return if (index > 0) {
            // Example: from countries[3] the previous country is countries[2], which sits at list
            // item 3, so the current index is itself the target item.
            val previous = countries[index - 1]
            // Item 0 of the list is the favorites entry, so country items are shifted by one.
            requestLazyListItemFocus(
                scope = scope,
                listState = countryListState,
                index = index,
                focusRequester = countryFocusRequesters[previous.countryKey]
            )
        } else {
            // At index 0 the handler does not return false; it moves focus to the favorites entry
            // instead.
            requestLazyListItemFocus(
                scope = scope,
                listState = countryListState,
                index = 0,
                focusRequester = favoritesCountryFocusRequester
            )
        }
    }
}
