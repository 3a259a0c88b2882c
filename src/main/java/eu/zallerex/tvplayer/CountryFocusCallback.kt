/*
 * Focus callback that reports a country row as focused, with a target built from the country area
 * and that country's key.
 */
package eu.zallerex.tvplayer

internal class CountryFocusCallback(
    private val onFocusChanged: (IptvFocusTarget) -> Unit,
    private val country: IptvCountry
) : () -> Unit {

    override fun invoke() {
        onFocusChanged(
            IptvFocusTarget(
                area = IptvFocusArea.COUNTRY,
                key = country.countryKey
            )
        )
    }
}
