/*
 * Builds each lazy-list key by passing an index and its country to key.
 */
package eu.zallerex.tvplayer

private class CountryItemKeyProvider(
    private val key: (Int, IptvCountry) -> Any,
    private val items: List<IptvCountry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
