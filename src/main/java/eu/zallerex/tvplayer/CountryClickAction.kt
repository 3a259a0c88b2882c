/*
 * Click handler for a country row: it switches the channel list to country mode and collapses the
 * country list, then passes the captured country to the callback.
 */
package eu.zallerex.tvplayer

import androidx.compose.runtime.MutableState

internal class CountryClickAction(
    private val onCountryClick: (IptvCountry) -> Unit,
    private val country: IptvCountry,
    private val channelListModeState: MutableState<IptvChannelListMode>,
    private val countryListExpandedState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        channelListModeState.value = IptvChannelListMode.COUNTRY
        countryListExpandedState.value = false
        onCountryClick(country)
    }
}
