/*
 * Key handler that moves focus down to the next country in the country list. It passes the list
 * state, the next country's list item index and its focus requester to requestLazyListItemFocus
 * and returns that call's result.
 */
package eu.zallerex.tvplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class NextCountryFocusAction(
    private val index: Int,
    private val countries: List<IptvCountry>,
    private val scope: CoroutineScope,
    private val countryListState: LazyListState,
    private val countryFocusRequesters: Map<String, FocusRequester>
) : () -> Boolean {

    override fun invoke(): Boolean {
        // At the last country, or with an empty list, it returns false without requesting focus.
        return if (index < countries.lastIndex) {
            // Example: from countries[3] the next country is countries[4], which sits at list item
            // 5, hence index + 2.
            val next = countries[index + 1]
            // Item 0 of the list is the favorites entry, so country items are shifted by one.
            requestLazyListItemFocus(
                scope = scope,
                listState = countryListState,
                index = index + 2,
                focusRequester = countryFocusRequesters[next.countryKey]
            )
        } else {
            false
        }
    }
}
