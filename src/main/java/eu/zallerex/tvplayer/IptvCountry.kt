/*
 * Holds one country's key, id, labels and channels; groupOnly defaults to false.
 */
package eu.zallerex.tvplayer

data class IptvCountry(
    val countryKey: String,
    val id: String,
    val land: String,
    val state: String,
    val channels: List<IptvChannel>,
    val groupOnly: Boolean = false
)
